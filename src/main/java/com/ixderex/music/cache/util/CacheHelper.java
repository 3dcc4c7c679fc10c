/*
 * Static helpers for the cache format: path checks, output preparation, key derivation, and AES
 * encryption and decryption. Keys are SHA-1 digests over a seed string followed by decimal
 * numbers. The seed is CacheManager's init string, or the SDK app key when that is empty. mixKeys
 * cuts the 20-byte digests to a 16-byte AES key. Encryption always uses CacheConstants.IV, while
 * decryption takes the IV that CacheStream read from the file header. Failures in hashing or
 * ciphering are printed and returned as null.
 */
package com.ixderex.music.cache.util;

import android.content.Context;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.cache.CacheManager;
import com.ixderex.music.cache.config.CacheConstants;
import com.ixderex.music.cache.io.AesKeySpec;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * 缓存辅助类
 */
public class CacheHelper {
    public static boolean fileExists(String file) {
        if (CharSequenceUtils.isNullOrEmpty(file)) {
            return false;
        }

        File ad = new File(file);
        return ad.exists();
    }

    /**
     * 获取文件长度
     * 
     * @param file
     *            String 文件路径
     * @return long 路径为空时为0
     */
    public static long getFileLength(String file) {
        if (CharSequenceUtils.isNullOrEmpty(file)) {
            return 0;
        }

        // File.length gives 0 for a path that does not exist.
        File ad = new File(file);
        return ad.length();
    }

    /**
     * ** 准备输出文件
     * 
     * @param output
     *            String
     * @return boolean
     */
    public static boolean prepareOutputFile(String output) {
        if (CharSequenceUtils.isNullOrEmpty(output)) {
            return false;
        }

        File file = new File(output);
        File parent = file.getParentFile();
        if (null != parent && !parent.exists()) {
            parent.mkdirs();
        }

        if (file.exists()) {
            file.delete();
        }

        // Returns true for any non-empty path, whether or not mkdirs or delete succeeded.
        return true;
    }

    /**
     * 计算生成key
     * 
     * @param ids
     *            long
     * @param fileLength
     *            long
     * @return byte[]
     */
    public static byte[] computeKeyFromIds(long ids, long fileLength) {
        // Hashes seed + songId + fileLength as decimal text. Example: seed s with songId 42 and
        // length 5000 hashes the string s425000, so a different seed or length gives a different
        // key.
        StringBuilder stringBuilder = new StringBuilder();
        if (CharSequenceUtils.isNullOrEmpty(CacheManager.getInstance()
                .getCacheDir())) {
            stringBuilder.append(SDKEngine.getInstance().getAppkey());
        } else {
            stringBuilder.append(CacheManager.getInstance().getCacheDir());
        }
        stringBuilder.append(ids);
        stringBuilder.append(fileLength);

        byte[] bytesToHash = stringBuilder.toString().getBytes();
        try {
            MessageDigest decGen = MessageDigest.getInstance("SHA-1");
            decGen.update(bytesToHash);
            return decGen.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same seed rule but without the file length. CacheStream passes a chunk's two-digit
     * prefix here.
     */
    public static byte[] computeKeyFromId(long ids) {
        StringBuilder stringBuilder = new StringBuilder();
        if (CharSequenceUtils.isNullOrEmpty(CacheManager.getInstance()
                .getCacheDir())) {
            stringBuilder.append(SDKEngine.getInstance().getAppkey());
        } else {
            stringBuilder.append(CacheManager.getInstance().getCacheDir());
        }
        stringBuilder.append(ids);

        byte[] bytesToHash = stringBuilder.toString().getBytes();
        try {
            MessageDigest decGen = MessageDigest.getInstance("SHA-1");
            decGen.update(bytesToHash);
            return decGen.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With both keys present, bytes 0 to 7 come from baseKey and bytes 8 to 15 from the first 8
     * bytes of cryptoKey. With only one present, its first 16 bytes are used. Each input needs at
     * least 16 bytes, which a 20-byte SHA-1 digest satisfies.
     */
    public static byte[] mixKeys(byte[] baseKey, byte[] cryptoKey) {
        byte[] key = new byte[16];

        if (null != baseKey && null != cryptoKey) {
            System.arraycopy(baseKey, 0, key, 0, key.length);
            System.arraycopy(cryptoKey, 0, key, key.length / 2,
                    key.length / 2);
        } else if (null != baseKey) {
            System.arraycopy(baseKey, 0, key, 0, key.length);
        } else if (null != cryptoKey) {
            System.arraycopy(cryptoKey, 0, key, 0, key.length);
        }

        return key;
    }

    public static String getCacheFolder(Context context) {
        if (null == context) {
            return null;
        }

        // The path is built by appending CACHE_DIR as text to the cache directory path, and a null
        // context gives null.
        return context.getCacheDir() + CacheConstants.CACHE_DIR;
    }

    public static byte[] encryptAes(byte[] key, byte[] buffer, int offset,
            int length) {
        try {
            // PKCS7 padding grows the output to the next multiple of 16, so 8192 bytes encrypt to
            // 8208.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            AesKeySpec spec = new AesKeySpec(key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, spec,
                    new IvParameterSpec(CacheConstants.IV.getBytes()));

            return cipher.doFinal(buffer, offset, length);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static byte[] decryptAes(byte[] key, byte[] iv, byte[] buffer,
            int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            AesKeySpec spec = new AesKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));

            // A wrong key or IV usually shows up here as BadPaddingException, which gives null.
            return cipher.doFinal(buffer, offset, length);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return null;
    }
}
