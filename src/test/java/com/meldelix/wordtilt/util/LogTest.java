package com.meldelix.wordtilt.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Crash reporting (J15): started with the app; warnings and errors with a Throwable reach it. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void warningsAndErrorsWithAThrowableReachCrittercism() {
        Log.w("Game", "no throwable");
        Log.e("Game", "no throwable", null);
        Log.w("Game", "slow", new IOException("timeout"));
        Log.e("Game", "broken", new IllegalStateException("bad state"));
        List<String> reported = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crittercism")) {
            reported.add(item.msg);
        }
        assertEquals(Arrays.asList("initialize YOUR_CRITTERCISM_APP_ID",
                "logHandledException java.io.IOException: timeout",
                "logHandledException java.lang.IllegalStateException: bad state"), reported);
    }
}
