/*
 * Wraps android.util.Log behind a debug gate. debugEnabled starts false and nothing in this class
 * sets it, so as shown every method logs nothing.
 */
package com.ixderex.statistics;

import android.util.Log;

import com.ixderex.utils.TextUtil;

public class StatLog {
	
    private static boolean debugEnabled=false;
    
    public static void logDebug(String tag, String message) {
        // Messages that TextUtil treats as empty are dropped even when logging is on.
        if (debugEnabled && !TextUtil.isEmpty(message)) {
            Log.d(tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (debugEnabled && !TextUtil.isEmpty(message)) {
            Log.i(tag, message);
        }
    }

    public static void logError(String tag, String message) {
        if (debugEnabled && !TextUtil.isEmpty(message)) {
            Log.e(tag, message);
        }
    }

    public static void logException(String tag, Exception e) {
        if (debugEnabled && null != e) {
            Log.e(tag, e.getMessage());
        }
    }
}
