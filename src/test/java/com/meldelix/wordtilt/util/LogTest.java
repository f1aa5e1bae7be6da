/*
 * Calls Log.w and Log.e with and without a Throwable, then reads back what was logged under the
 * tag "Crittercism". The expected lines are one initialize line followed by one
 * logHandledException per Throwable, in call order, each showing Throwable.toString().
 */
package com.meldelix.wordtilt.util;

import static org.junit.Assert.assertEquals;

import com.meldelix.wordtilt.Logs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

/** Crash reporting: started with the app; warnings and errors with a Throwable reach it. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void warningsAndErrorsWithAThrowableReachCrittercism() {
        Log.w("Game", "no throwable");
        // A null Throwable counts as none, so this call must not reach Crittercism.
        Log.e("Game", "no throwable", null);
        Log.w("Game", "slow", new IOException("timeout"));
        Log.e("Game", "broken", new IllegalStateException("bad state"));
        assertEquals(Arrays.asList("initialize YOUR_CRITTERCISM_APP_ID",
                "logHandledException java.io.IOException: timeout",
                "logHandledException java.lang.IllegalStateException: bad state"), Logs.messages("Crittercism"));
    }
}
