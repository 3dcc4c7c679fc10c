/*
 * Keeps one SharedPreferences file named "tingmusic" behind a lazily built singleton, and reads
 * and writes the storage path and a last CDN address through it. The context comes from the engine
 * singleton when the first instance is built, or from setContext. getInstance opens the
 * preferences only when a context exists and none are open yet. Each accessor returns a default
 * instead of failing when no preferences are open.
 */
package com.ixderex.statistics.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixderex.music.SDKEngine;

public class SdkPreferences {

    public static int MODE_ONE = 1;
    public static int MODE_TWO = 2;
    public static int MODE_THREE = 3;
    public static int MODE_FOUR = 4;
    private static SdkPreferences instance = null;
    private static Context appContext = null;
    protected static SharedPreferences prefs = null;
    public final String KEY_FIRST_LOGIN_UPDATE = "KEY.FIRST.LOGIN.UPDATA35";
    public final String KEY_LOCAL_MUSIC_SORTED = "KEY.LOCAL.MUSIC.SORTED";
    public final String KEY_LOCAL_SINGER_SORTED = "KEY.LOCAL.SINGER.SORTED";
    public final String KEY_LOCAL_ALBUM_SORTED = "KEY.LOCAL.ALBUM.SORTED";
    public final String KEY_FIRST_INIT_SCANNERDB = "KEY.FIRST.INIT.SCANNERDB";
    private final String KEY_PREVIOUS_NUMBER = "QQPREVIONNUMBER";
    private final String KEY_CURRENT_CHID = "QQMUSIC_CURRENT_CHID";
    private final String KEY_ORIG_ID = "QQMUSIC_ORIGID";

    /**
     * 单例
     */
    private SdkPreferences() {
        // setContext also clears instance, but getInstance assigns the new object after this
        // constructor returns, so the singleton still ends up set.
        setContext(SDKEngine.getInstance().getContext());
    }

    /**
     * 获取SdkPreferences单例
     *
     * @return SdkPreferences.
     */
    public static synchronized SdkPreferences getInstance() {
        if (instance == null) {
            instance = new SdkPreferences();
        }

        // prefs is static and opened at most once per process. A later setContext leads to a new
        // singleton but keeps the file already opened.
        if ((null == prefs) && (appContext != null)) {
            // MODE_MULTI_PROCESS asks Android to reload the file when another process changes it.
            prefs = appContext.getSharedPreferences("tingmusic", Context.MODE_MULTI_PROCESS);
        }
        return instance;
    }

    /**
     * 设置SharedPreferences作用的上下文.
     *
     * @param context 上下文.
     */
    public static void setContext(Context context) {
        instance = null;
        appContext = context;
    }

    public void setSdkFilePath(String path) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_SDK_FILE_PATH", path);
            // commit writes synchronously, blocking the caller until the value is stored.
            editor.commit();
        }
    }

    public String getSdkFilePath() {
        if (prefs != null) {
            // Null when unset or when no preferences are open; StorageHelper treats null and empty
            // alike.
            return prefs.getString("KEY_SDK_FILE_PATH", null);
        }
        return null;
    }

    public String getLastCdnIp() {
        if (prefs != null) {
            return prefs.getString("KEY_LAST_CDN_IP", "");
        }
        return "";
    }

}
