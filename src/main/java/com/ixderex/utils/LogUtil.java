package com.ixderex.utils;

import android.util.Log;

/**
 * The SDK's log: writes through android.util.Log under a fixed tag, or under the caller's tag.
 */
public class LogUtil {

    private static final String TAG = "MusicSDK";

    private static final boolean sDebugMode = true;

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    public static void v(String tag, String msg) {
        if (sDebugMode) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (sDebugMode) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (sDebugMode) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * android.util.Log writes each line as it comes, so there is nothing held back to write.
     */
    public static void flush() {
    }
}
