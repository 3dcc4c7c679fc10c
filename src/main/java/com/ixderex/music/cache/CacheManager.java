/*
 * Entry point for the cache: a process-wide singleton that holds the Context and key seed passed
 * to init, and forwards encrypt, decrypt and song-info requests to one CacheFileTask. init must
 * run before the getFile calls, because each first checks write-storage permission against the
 * stored Context and reports NOT_WRITE_PERMISSION through the callback when the Context is missing
 * or the permission is absent. CacheHelper reads the seed string back through getCacheDir when it
 * derives keys, so encoding and decoding must see the same value. Results and failures reach
 * callers only through the CreateFileCallback and GetFileCallback interfaces declared here.
 */
package com.ixderex.music.cache;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.ixderex.music.cache.util.CacheFileTask;
import com.ixderex.music.cache.util.CacheHelper;

import java.io.FileInputStream;

/**
 * 缓存-管理控制器
 * 
 * @see CacheFileTask
 */
public class CacheManager {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile CacheManager instance;

    /**
     * Set by init. It stays null until then, which makes every getFile call fail the permission
     * check.
     */
    private Context context;

    /**
     * Key seed. When it is null or empty, CacheHelper uses the SDK app key instead.
     */
    private String cacheDir;

    private CacheFileTask fileTask = new CacheFileTask();

    /**
     * ** 获取初始化时传入的字符串（生成密钥时优先于AppKey使用）
     * 
     * @return String
     */
    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * ** 获取CacheManager的单例对象
     * 
     * @return CacheManager
     */
    @Keep
    public static CacheManager getInstance() {

        // Fast path without locking once the instance exists. The second null check inside the
        // lock stops two threads from each creating one.
        if (null != instance) {
            return instance;
        }

        synchronized (CacheManager.class) {
            if (null == instance) {
                instance = new CacheManager();
            }
        }

        return instance;
    }

    private CacheManager() {
    }

    /**
     * ** 初始化引擎
     * 
     * @param ctx
     *            Context
     * @param dir
     *            String 生成密钥时使用的字符串，为空时使用AppKey
     */
    @Keep
    public void init(Context ctx, String dir) {
        // No validation is done. A later call replaces both values, and a different dir changes
        // every derived key, so the keys no longer match those used for files written before.
        context = ctx;
        cacheDir = dir;
    }

    /**
     * Below API 23 storage permission is granted at install time, so the method returns true. From
     * API 23 on, the runtime grant of WRITE_EXTERNAL_STORAGE decides.
     */
    private boolean hasWritePermission(Context ctx) {
        if (null == ctx) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        } else {
            return true;
        }

        int permissionCheck = ctx
                .checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * ** 创建缓存文件
     * 
     * @param key
     *            long 歌曲Id，与源文件长度一起生成密钥
     * @param src
     *            String 需要加密缓存的源文件
     * @param dst
     *            String 期望生成的缓存文件
     * @param callback
     *            CreateFileCallback 缓存文件生成的回调
     */
    @Keep
    public void getFile(@Nullable long key, @Nullable String src,
            @Nullable String dst, @Nullable CreateFileCallback callback) {
        // Checked before any file work. The callback may be null, in which case the refusal is
        // silent.
        if (!hasWritePermission(context)) {
            if (null != callback) {
                callback.onError(CreateFileCallback.NOT_WRITE_PERMISSION, src, dst);
            }
            return;
        }

        // Encodes with no song info, so the file stores a zero length where the info would go.
        fileTask.encodeFile(key, src, dst, callback);
    }

    /**
     * ** 創建緩存文件（附帶歌曲信息）
     * 
     * @param ids
     *            long 使用songId和srcLenght生成密钥
     * @param key
     *            byte[] 加密写入缓存文件的歌曲信息
     * @param src
     *            String 需要加密缓存的源文件
     * @param dst
     *            String 期望生成的缓存文件
     * @param callback
     *            CreateFileCallback 缓存文件生成的回调
     */
    @Keep
    public void getFile(@Nullable long ids, byte[] key, @Nullable String src,
            @Nullable String dst, @Nullable CreateFileCallback callback) {
        if (!hasWritePermission(context)) {
            if (null != callback) {
                callback.onError(CreateFileCallback.NOT_WRITE_PERMISSION, src, dst);
            }
            return;
        }

        // Here key holds song info bytes that are encrypted into the file, not a cipher key. Null
        // is written as a zero length.
        fileTask.encodeFileWithKey(ids, key, src, dst, callback);
    }

    /**
     * ** 解密获取缓存文件
     * 
     * @param file
     *            String 需要解密的缓存文件
     * @param callback
     *            GetFileCallback 获取缓存的回调
     */
    @Keep
    public void getFile(@Nullable String file,
            @Nullable GetFileCallback callback) {
        if (!hasWritePermission(context)) {
            if (null != callback) {
                callback.onError(GetFileCallback.NOT_WRITE_PERMISSION, file);
            }
            return;
        }

        // Decoded output goes to the path built from the app cache directory, and any existing
        // file there is deleted first.
        String defDstFile = CacheHelper.getCacheFolder(context);
        fileTask.decodeFile(file, defDstFile, callback);
    }

    /**
     * ** 读取缓存文件中加密保存的歌曲信息
     * 
     * @param file
     *            String 需要获取歌曲信息的缓存文件
     * @return byte[]
     */
    @Keep
    public byte[] getSongInfo(@Nullable String file) {
        // Unlike getFile, this does no permission check. Null stands for a missing file, a file
        // without the header, an empty info section or a read error.
        return fileTask.decodeSongInfo(file);
    }

    /**
     * Codes are passed to onError. onStart fires after the output stream is opened and before the
     * header is written, and onComplete fires after the last block.
     */
    @Keep
    public interface CreateFileCallback {
        int NOT_WRITE_PERMISSION = 10001;

        int ENCODE_SRC_FILE_NOT_FOUND = 3001;

        int ENCODE_UNKOWN_ERROR = 3002;

        int ENCODE_BYTES_ERROR = 3003;

        void onStart(String src, String dst);

        void onComplete(String src, String dst);

        void onError(int errorCode, String src, String dst);
    }

    /**
     * onStart is called at most once, after more than 1 MiB has been decoded, so playback can
     * begin early. onComplete follows once the whole file is written. Each call receives a new
     * FileInputStream on the output and the original length.
     */
    @Keep
    public interface GetFileCallback {
        int NOT_WRITE_PERMISSION = 10001;
        /**
         * 要解密的源文件不存在
         */
        int DECODE_SRC_FILE_NOT_FOUND = 2001;
        /**
         * 解密过程出现未知错误
         */
        int DECODE_UNKOWN_ERROR = 2002;

        int DECODE_READ_FILE_LENGTH_ERROR = 2003;

        int DECODE_READ_ENCODE_BYTES_LENGTH_ERROR = 2004;

        int DECODE_READ_ENCODE_BYTES_ERROR = 2005;

        int DECODE_READ_SONG_ID_ERROR = 2006;

        int DECODE_FILE_STREAM_ERROR = 2007;

        /**
         * 要解密的文件不是加密文件
         */
        int DECODE_NOT_ENCODE_FILE = 2008;

        void onStart(FileInputStream fis, long length);

        void onComplete(FileInputStream fis, long length);

        void notEncode(String src);

        void onError(int errorCode, String src);

    }
}
