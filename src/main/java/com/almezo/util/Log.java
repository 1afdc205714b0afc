package com.almezo.util;

/**
 * Hands log lines on to android.util.Log. A null message is logged as "null", because
 * callers pass e.getMessage(), which may be null.
 */
public class Log {

    public static void v(String tag, String msg) {
        // Only msg is converted; the tag is passed on as given, at every level.
        android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
