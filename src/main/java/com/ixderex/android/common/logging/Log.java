/*
 * Thin wrapper over android.util.Log for info and error messages. String.valueOf turns a null
 * message into the text "null" before it is passed on.
 */
package com.ixderex.android.common.logging;

/**
 * The SDK's engine log, written through android.util.Log.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable tr) {
        // The throwable's toString becomes the message, and its stack trace is logged as well.
        android.util.Log.e(tag, String.valueOf(tr), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
