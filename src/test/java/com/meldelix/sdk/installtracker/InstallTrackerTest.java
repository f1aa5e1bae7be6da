package com.meldelix.sdk.installtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.meldelix.wordtilt.jni.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackerTest {
    /** Waits for the tracker's thread to record the launch; answers what it logged. */
    private static String awaitLaunch(int launch) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("InstallTracker");
            if (items.size() == launch) {
                return items.get(launch - 1).msg;
            }
            Thread.sleep(50);
        }
        fail("launch " + launch + " was never recorded");
        return null;
    }

    @Test
    public void firstLaunchMarksTheInstallAndEachLaunchIsCounted() throws Exception {
        // the application's start reports its launch a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(awaitLaunch(1).startsWith("appLaunch 5001 install launch 1 adId "));
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("install_tracker", Context.MODE_PRIVATE);
        long installed = prefs.getLong("5001.install", 0);
        assertTrue(installed > 0);

        // the next start of the app
        InstallTracker.getInstance(RuntimeEnvironment.getApplication()).appLaunch(Globals.AppConstants.Z_LIVE_APP_ID());
        assertTrue(awaitLaunch(2).startsWith("appLaunch 5001 launch 2 adId "));
        assertEquals(installed, prefs.getLong("5001.install", 0));
        assertEquals(2, prefs.getInt("5001.launches", 0));
    }
}
