/*
 * Static wrapper over android.util.Log: v and d check the flag set by init, while i, w and e
 * always write.
 */
package com.meldelix.core.util;

import android.content.Context;

/**
 * The SDK's logger, over android.util.Log. Verbose and debug messages are written only when init
 * turned them on.
 */
public class Log {
    /**
     * The flag is off until init is called, so verbose and debug messages logged before that are
     * dropped.
     */
    private static boolean sDebug = false;

    public static void init(Context context, boolean debug) {
        sDebug = debug;
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text null before it reaches
        // android.util.Log.
        if (sDebug) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (sDebug) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sDebug) android.util.Log.d(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
