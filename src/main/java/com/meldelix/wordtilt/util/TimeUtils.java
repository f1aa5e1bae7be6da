/*
 * Parses a date string with a SimpleDateFormat pattern in the US locale and returns epoch
 * milliseconds. On any failure it reports the exception through Log.e and returns -1.
 */
package com.meldelix.wordtilt.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    private static final String TAG = TimeUtils.class.getSimpleName();

    public static long parseTime(String format, String date) {
        final DateFormat df = new SimpleDateFormat(format, Locale.US);
        try {
            Date result = df.parse(date);
            return result.getTime();
        } catch (Exception ex) {
            Log.e(TAG, "Could not parseTime format=" + format + ", date=" + date, ex);
        }
        // A real result of -1 ms cannot be told apart from a failure.
        return -1;
    }
}
