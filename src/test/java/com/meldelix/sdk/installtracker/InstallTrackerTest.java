package com.meldelix.sdk.installtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** The launch record (J13): the application's start reports it; later starts add to it. */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackerTest {
    /** Waits for the tracker's thread to log the launch record. */
    private static void awaitLaunch(String record) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InstallTracker")) {
                if (item.msg.startsWith(record)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("never recorded: " + record);
    }

    @Test
    public void firstLaunchMarksTheInstallAndEachLaunchIsCounted() throws Exception {
        // the application's start reports its launch a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitLaunch("appLaunch 5001 install launch 1 adId ");
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("install_tracker", Context.MODE_PRIVATE);
        long installed = prefs.getLong("5001.install", 0);
        assertTrue(installed > 0);
        assertNotNull(prefs.getString("5001.adId", null));

        // the next start of the app
        InstallTracker.getInstance(RuntimeEnvironment.getApplication()).appLaunch(Globals.AppConstants.Z_LIVE_APP_ID());
        awaitLaunch("appLaunch 5001 launch 2 adId ");
        assertEquals(installed, prefs.getLong("5001.install", 0));
        assertEquals(2, prefs.getInt("5001.launches", 0));
    }
}
