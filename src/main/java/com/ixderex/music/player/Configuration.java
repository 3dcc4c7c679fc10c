/*
 * Holds player storage settings (cache directory, save directory, cache size limit, auto-save flag
 * and two buffer sizes) in the SharedPreferences file named configuration. Each setter writes and
 * commits its key; each getter reads the key and falls back to an in-memory field or constant, so
 * a stored value wins over the constructor defaults. Path setters add a trailing separator and
 * create the directory first, throwing FileNotFoundException unchecked when that fails.
 * getInstance offers one shared instance, and clearCache empties the directory getCachePath
 * returns.
 */
package com.ixderex.music.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class Configuration {
    private static final String DEFAULT_CACHE_PATH = Environment.getExternalStorageDirectory()
            .getPath() + "/97ting/musicsdk/cache/music/";
    private static final String DEFAULT_SAVE_PATH = Environment.getExternalStorageDirectory()
            .getPath() + "/97ting/musicsdk/download/music/";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, the fallback for getMaxCacheSize when nothing is
     * stored.
     */
    private static final long DEFAULT_CACHE_SIZE = 50 * 1024 * 1024;
    private static final boolean DEFAULT_AUTO_SAVE = false;
    private static final String TAG = "Configuration";
    /**
     * In-memory fallbacks: the getters use them only while the matching preference key is absent.
     */
    private String cachePath;
    private String savePath;
    private long cacheSize;
    private Context mContext;
    /**
     * Volatile so that the unsynchronised first read in getInstance sees a fully constructed
     * instance.
     */
    private static volatile Configuration mInstance;

    private final String PLAYERSETTINGS_PREFREENCE = "configuration";
    private final String PLAYERSETTINGS_AUTO_SAVE = "auto_save";
    private final String PLAYERSETTINGS_SAVE_PATH = "save_path";
    private final String PLAYERSETTINGS_CACHE_PATH = "cache_path";
    private final String PLAYERSETTINGS_MAX_CACHE_SIZE = "max_cache_size";

    /**
     * 512 * 1024 = 524,288 bytes and 1024 * 1024 = 1,048,576 bytes, the defaults returned by the
     * standard and HD buffer size getters.
     */
    private static final long MINI_MP3_BUFFER_SIZE = 512 * 1024;
    private static final long MINI_HD_MP3_BUFFER_SIZE = 1 * 1024 * 1024;
    private final String PLAYERSETTINGS_MINI_MP3_BUFFER_SIZE = "mini_mp3_buffer_size";
    private final String PLAYERSETTINGS_HD_MP3_BUFFER_SIZE = "hd_mp3_buffer_size";

    /**
     * 默认缓存路径位于应用缓存目录下，默认缓存大小为50M
     * 
     * @param mContext
     *            Context
     */
    public Configuration(Context mContext) {
        // getCacheDir() lies in app-private storage, whereas the save path defaults to external
        // storage.
        this.cachePath = mContext.getCacheDir() + "/97ting/musicsdk/cache/music/";
        this.savePath = DEFAULT_SAVE_PATH;
        this.cacheSize = DEFAULT_CACHE_SIZE;
        this.mContext = mContext;
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists. The Context is used
     * only by the call that creates the instance, and later calls ignore their argument.
     */
    public static Configuration getInstance(Context mContext) {
        if (null != Configuration.mInstance) {
            return Configuration.mInstance;
        } else {
            synchronized (Configuration.class) {
                if (null == Configuration.mInstance) {
                    Configuration.mInstance = new Configuration(mContext);
                }
            }
            return Configuration.mInstance;
        }
    }

    /**
     * @param path
     *            缓存路径
     */
    public void setCachePath(String path) {
        if (TextUtil.isEmpty(path)) {
            throw (new IllegalArgumentException("cache path can not be empty"));
        }
        // Adds the trailing separator, e.g. "/sdcard/x" becomes "/sdcard/x/". The field is
        // assigned before the directory check, so it changes even when the call then throws.
        cachePath = path.endsWith(File.separator) ? path : path + File.separator;
        if (!FileUtil.createNewDirectory(cachePath)) {
            // sneakyThrow lets a checked FileNotFoundException escape a method with no throws
            // clause; the preference is written only after the directory exists.
            throw Configuration.<RuntimeException>sneakyThrow(
                    new FileNotFoundException("cachePath : " + path + " not found "));
        } else {
            SharedPreferences settings = mContext.getSharedPreferences(
                    PLAYERSETTINGS_PREFREENCE, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PLAYERSETTINGS_CACHE_PATH, cachePath);
            // commit() writes synchronously; its boolean result is not checked.
            editor.commit();
        }
    }

    /**
     * 获取缓存路径
     */
    public String getCachePath() {
        SharedPreferences settings = mContext.getSharedPreferences(
                PLAYERSETTINGS_PREFREENCE, 0);
        // A stored path takes precedence over the field. The directory is created again on every
        // call and the result is ignored, so the returned path may not exist.
        String path = settings.getString(PLAYERSETTINGS_CACHE_PATH,
                cachePath);
        FileUtil.createNewDirectory(path);
        return path;
    }

    /**
     * 设置下载歌曲保存路径
     */
    public void setSavePath(String path) {
        if (TextUtil.isEmpty(path)) {
            throw (new IllegalArgumentException("save path can not be empty"));
        }
        savePath = path.endsWith(File.separator) ? path : path + File.separator;
        LogUtil.d(TAG, "savepath = " + path);
        if (!FileUtil.createNewDirectory(savePath)) {
            throw Configuration.<RuntimeException>sneakyThrow(
                    new FileNotFoundException("savePath : " + path + " not found "));
        } else {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                    PLAYERSETTINGS_PREFREENCE, 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PLAYERSETTINGS_SAVE_PATH, savePath);
            editor.commit();
        }
    }

    /**
     * 获取下载歌曲保存路径
     */
    public String getSavePath() {

        SharedPreferences settings = mContext.getSharedPreferences(
                PLAYERSETTINGS_PREFREENCE, 0);
        // Unlike getCachePath, this does not create the directory.
        return settings.getString(PLAYERSETTINGS_SAVE_PATH, savePath);
    }

    /**
     * 设置是否自动保存
     */
    public void setAutoSave(boolean enable) {
        SharedPreferences settings = mContext.getSharedPreferences(
                PLAYERSETTINGS_PREFREENCE, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PLAYERSETTINGS_AUTO_SAVE, enable);
        editor.commit();
    }

    /**
     * 是否自动保存
     * 
     * @return true,在播放时自动保存
     *         <P>
     *         false，在播放时不保存
     */
    public boolean isAutoSave() {
        SharedPreferences settings = mContext.getSharedPreferences(
                PLAYERSETTINGS_PREFREENCE, 0);
        return settings.getBoolean(PLAYERSETTINGS_AUTO_SAVE, DEFAULT_AUTO_SAVE);
    }

    /**
     * 设置缓存大小
     * 
     * @param maxCacheSize 缓存大小(byte)
     */
    public void setCacheSize(long maxCacheSize) {
        // Zero is accepted; only negative sizes are rejected.
        if (maxCacheSize < 0) {
            throw (new IllegalArgumentException("cache size must greatter than zero"));
        }
        this.cacheSize = maxCacheSize;

        SharedPreferences settings = mContext.getSharedPreferences(
                PLAYERSETTINGS_PREFREENCE, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PLAYERSETTINGS_MAX_CACHE_SIZE, maxCacheSize);
        editor.commit();

    }

    /**
     * 获取缓存大小
     * 
     */
    public long getMaxCacheSize() {
        SharedPreferences settings = mContext.getSharedPreferences(
                PLAYERSETTINGS_PREFREENCE, 0);
        return settings.getLong(PLAYERSETTINGS_MAX_CACHE_SIZE, cacheSize);
    }

    /**
     * 获取标清缓冲Size
     * 
     */
    public long getMiniMp3BufferSize() {
        SharedPreferences settings = mContext.getSharedPreferences(
                PLAYERSETTINGS_PREFREENCE, 0);
        return settings.getLong(PLAYERSETTINGS_MINI_MP3_BUFFER_SIZE, MINI_MP3_BUFFER_SIZE);
    }

    /**
     * 设置标清缓冲Size
     */
    public void setMiniMp3BufferSize(long maxBufferSize) {
        // No range check: any long, including zero or a negative value, is stored as given.
        SharedPreferences settings = mContext.getSharedPreferences(
                PLAYERSETTINGS_PREFREENCE, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PLAYERSETTINGS_MINI_MP3_BUFFER_SIZE, maxBufferSize);
        editor.commit();
    }

    /**
     * 获取高清缓冲Size
     */
    public long getHDMp3BufferSize() {

        SharedPreferences settings = mContext.getSharedPreferences(
                PLAYERSETTINGS_PREFREENCE, 0);
        return settings.getLong(PLAYERSETTINGS_HD_MP3_BUFFER_SIZE,
                MINI_HD_MP3_BUFFER_SIZE);
    }

    /**
     * 设置高清缓冲Size
     */
    public void setHDMp3BufferSize(int maxBufferSize) {
        // No range check either; the int parameter means values above Integer.MAX_VALUE cannot be
        // passed.
        SharedPreferences settings = mContext.getSharedPreferences(
                PLAYERSETTINGS_PREFREENCE, 0);
        SharedPreferences.Editor editor = settings.edit();
        // 以long保存，与getHDMp3BufferSize的读取方式一致
        editor.putLong(PLAYERSETTINGS_HD_MP3_BUFFER_SIZE, maxBufferSize);
        editor.commit();
    }

    /**
     * 删除缓存
     * 
     */
    public void clearCache() {
        // Going through getCachePath uses the stored path and creates the directory before
        // listing.
        String path = getCachePath();
        File file = new File(path);
        File[] files = file.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and then
        // nothing is deleted.
        if (files == null) {
            return;
        }
        // Only the entries are removed and the cache directory itself stays; files are deleted
        // directly, subdirectories through FileUtil.delDirectory, and both return values are
        // ignored.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            } else if (files[i].isDirectory()) {
                FileUtil.delDirectory(files[i].getAbsolutePath());
            }
        }
    }

    /**
     * 抛出受检异常而无需在方法签名中声明
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased at runtime, so the original exception is thrown
        // unchanged. Callers choose T as RuntimeException so the compiler asks for no declaration,
        // and the RuntimeException return type lets them write throw so flow analysis is
        // satisfied.
        throw (T) throwable;
    }

}
