/*
 * Gates Android logcat output behind one process-wide flag. Each level method (e, d, w, v, i)
 * returns without logging while the flag is false, which is its starting value. Otherwise it
 * passes its priority to log, which writes the message in chunks of at most 4000 characters.
 */
package com.meldelix.sdk.mobileads.util;

import android.util.Log;

public class AdLog {

    private static boolean sEnabled = false;

    public static void setEnabled (boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled () {
        return sEnabled;
    }

    public static void e (String tag, String msg) {
        if (sEnabled) {
            log(Log.ERROR, tag, msg);
        }
    }

    public static void e (String tag, String msg, Throwable tr) {
        if (sEnabled) {
            log(Log.ERROR, tag, msg, tr);
        }
    }

    public static void d (String tag, String msg) {
        if (sEnabled) {
            log(Log.DEBUG, tag, msg);
        }
    }

    public static void w (String tag, String msg) {
        if (sEnabled) {
            log(Log.WARN, tag, msg);
        }
    }

    public static void v (String tag, String msg) {
        if (sEnabled) {
            log(Log.VERBOSE, tag, msg);
        }
    }

    public static void i (String tag, String msg) {
        if (sEnabled) {
            log(Log.INFO, tag, msg);
        }
    }

    // Splits long messages into chunks of at most 4000 characters.
    private static void log (int priority, String tag, String msg, Throwable tr) {
        // A throwable's stack trace is appended before splitting, so it is chunked along with the
        // text.
        if (tr != null) {
            msg = msg + "\n" + Log.getStackTraceString(tr);
        }
        int len = msg.length();
        Log.println(priority, tag, msg.substring(0, Math.min(len, 4000)));
        // The remainder goes through the three-argument overload, which passes a null throwable,
        // so the trace is never appended twice. For example, a 9000-character message prints as
        // chunks of 4000, 4000 and 1000.
        if (len > 4000) {
            log(priority, tag, msg.substring(4000));
        }
    }

    private static void log (int priority, String tag, String msg) {
        log(priority, tag, msg, null);
    }

}
