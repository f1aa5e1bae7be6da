/*
 * Has the same method names as android.util.Log, but every call throws away the tag and the
 * message. Only the w, e and wtf variants given a Throwable do anything: they report it to
 * Crittercism as a handled exception.
 */
package com.meldelix.wordtilt.util;

import com.crittercism.app.Crittercism;

public class Log {
    public static void v(String tag, String msg) {
    }

    public static void v(String tag, String msg, Throwable tr) {
    }

    public static void d(String tag, String msg) {
    }

    public static void d(String tag, String msg, Throwable tr) {
    }

    public static void i(String tag, String msg) {
    }

    public static void i(String tag, String msg, Throwable tr) {
    }

    public static void w(String tag, String msg) {
    }

    public static void w(String tag, String msg, Throwable tr) {
        // A null Throwable is ignored, so this call then has no effect at all.
        if (tr != null) {
            Crittercism.logHandledException(tr);
        }
    }

    public static void e(String tag, String msg) {
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (tr != null) {
            Crittercism.logHandledException(tr);
        }
    }

    public static void wtf(String tag, String msg) {
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (tr != null) {
            Crittercism.logHandledException(tr);
        }
    }
}
