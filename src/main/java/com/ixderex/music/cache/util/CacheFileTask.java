/*
 * Drives whole-file encoding and decoding on top of CacheStream and reports each outcome through
 * the callback. Encoding reads the source in readBufferSize chunks and writes the header, length
 * and song info, then one encrypted record per chunk. Decoding presizes the output to the stored
 * length, skips the song info and writes each decrypted chunk at its running offset. Both paths
 * close their streams in finally. Unless an early return is taken, an exception leads to a final
 * unknown-error callback. decodeSongInfo reads the same header fields but returns the info bytes
 * instead of writing a file.
 */
package com.ixderex.music.cache.util;

import com.ixderex.music.cache.CacheManager.CreateFileCallback;
import com.ixderex.music.cache.CacheManager.GetFileCallback;
import com.ixderex.music.cache.config.CacheConstants;
import com.ixderex.music.cache.exception.CacheDecodeException;
import com.ixderex.music.cache.io.BufferedFileReader;
import com.ixderex.music.cache.io.CacheStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 缓存文件的生成/解码
 */
public class CacheFileTask {

    public void encodeFile(long ids, String src, String dst,
            CreateFileCallback callback) {
        // Null song info makes the file carry a zero info length.
        encodeFileWithKey(ids, null, src, dst, callback);
    }

    /**
     * ** 加密文件
     * 
     * @param ids
     *            long
     * @param key
     *            byte[]
     * @param src
     *            String
     * @param dst
     *            String
     * @param callback
     *            CreateFileCallback
     */
    public void encodeFileWithKey(long ids, byte[] key, String src, String dst,
            CreateFileCallback callback) {
        // The callback is called here without a null check, so callers must pass a non-null one.
        if (!CacheHelper.fileExists(src)) {
            callback.onError(CreateFileCallback.ENCODE_SRC_FILE_NOT_FOUND, src,
                    dst);
            return;
        }

        // Creates any missing parent folders and deletes an existing dst. It fails only for an
        // empty path.
        boolean prepareSuccess = CacheHelper.prepareOutputFile(dst);
        if (!prepareSuccess) {
            callback.onError(CreateFileCallback.ENCODE_UNKOWN_ERROR, src,
                    dst);
            return;
        }

        BufferedFileReader bufferedReader = null;
        CacheStream cs = null;
        try {
            bufferedReader = new BufferedFileReader(src);

            FileOutputStream fos = new FileOutputStream(dst);
            // The length is taken once, so the key, the stored length and the song ID position all
            // use the same value.
            cs = new CacheStream(fos, ids, CacheHelper.getFileLength(src));

            callback.onStart(src, dst);
            // 写入文件头
            cs.writeHeader();
            // 写入文件长度
            cs.writeFileLength();
            // 加密写入歌曲Info
            cs.writeSongInfo(key);

            int readSize = 0;
            byte[] buffer = new byte[CacheConstants.readBufferSize()];

            // The loop ends on 0 or -1. A chunk may be shorter than the buffer, and writeBlock
            // encrypts only readSize bytes.
            while ((readSize = bufferedReader.read(buffer)) > 0) {
                cs.writeBlock(buffer, readSize);
                buffer = new byte[CacheConstants.readBufferSize()];
            }

            // Returning here means the trailing unknown-error callback runs only after an
            // exception.
            callback.onComplete(src, dst);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != bufferedReader) {
                    bufferedReader.close();
                }

                if (null != cs) {
                    cs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        callback.onError(CreateFileCallback.ENCODE_UNKOWN_ERROR, src, dst);
    }

    /**
     * ** 返回songInfo
     * 
     * @param src
     *            String
     * @return byte[]
     */
    public byte[] decodeSongInfo(String src) {
        if (!CacheHelper.fileExists(src)) {
            return null;
        }

        CacheStream cs = null;
        try {
            // The constructor has already parsed and reopened the file, so checkHeader starts
            // again from byte 0.
            cs = new CacheStream(src);
            boolean isEncodeFile = cs.checkHeader();
            if (!isEncodeFile) {
                return null;
            }

            // 去掉总长度
            cs.readSrcLength();
            // 读取加密过的歌曲Info
            return cs.readSongInfo();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (CacheDecodeException code) {
            code.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != cs) {
                    cs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A missing file, a bad header and any exception all end as null.
        return null;
    }

    /**
     * 获取解密/缓存过的音频
     * 
     * @param src
     *            String
     * @param dst
     *            String
     * @param callback
     *            GetFileCallback
     */
    public void decodeFile(String src, String dst, GetFileCallback callback) {
        if (!CacheHelper.fileExists(src)) {
            callback.onError(GetFileCallback.DECODE_SRC_FILE_NOT_FOUND, src);
            return;
        }

        boolean prepareSuccess = CacheHelper.prepareOutputFile(dst);
        if (!prepareSuccess) {
            callback.onError(GetFileCallback.DECODE_UNKOWN_ERROR, src);
            return;
        }

        CacheStream cs = null;
        RandomAccessFile randomAccessFile = null;
        try {
            cs = new CacheStream(src);
            boolean isCacheFile = cs.checkHeader();
            if (!isCacheFile) {
                callback.notEncode(src);
                return;
            }

            randomAccessFile = new RandomAccessFile(dst, "rw");

            long srcFileLength = cs.readSrcLength();
            // Presizes the output to the original size, so a stream opened early already sees the
            // full length.
            randomAccessFile.setLength(srcFileLength);

            // 去掉SongInfo
            cs.readSongInfo();

            boolean isChecked = false;
            long startIndex = 0;
            do {
                FileInputStream fis;
                // Each chunk is written at the running offset, and the loop stops once that offset
                // reaches the stored length.
                randomAccessFile.seek(startIndex);

                byte[] buffer = cs.readDecodedBlock();
                randomAccessFile.write(buffer);

                startIndex += buffer.length;

                // Fires once, after more than 1048576 bytes are written, with a new stream on the
                // partly decoded file.
                if (!isChecked && startIndex > 1024 * 1024) {
                    isChecked = true;
                    fis = openInputStream(dst);
                    callback.onStart(fis, srcFileLength);
                }
            } while (startIndex < srcFileLength);

            FileInputStream fis = openInputStream(dst);
            callback.onComplete(fis, srcFileLength);
            return;
        } catch (CacheDecodeException code) {
            // A CacheDecodeException carrying DECODE_NOT_ENCODE_FILE is handled like a missing
            // header. Other codes go straight to onError.
            if (GetFileCallback.DECODE_NOT_ENCODE_FILE == code.getCode()) {
                callback.notEncode(src);
                return;
            }

            callback.onError(code.getCode(), src);
            return;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != cs) {
                    cs.close();
                }

                if (null != randomAccessFile) {
                    randomAccessFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        callback.onError(GetFileCallback.DECODE_UNKOWN_ERROR, src);
    }

    /**
     * Returns null when the file cannot be opened, and the callbacks then receive null.
     */
    private FileInputStream openInputStream(String dst) {
        try {
            return new FileInputStream(dst);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
