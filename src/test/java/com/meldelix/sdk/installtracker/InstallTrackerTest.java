/*
 * Checks the launch record the install tracker keeps in the install_tracker preferences. The first
 * launch, reported by the application after a one-second delay on the main looper, logs launch 1
 * and stores an install time and an ad id. A later appLaunch call keeps the install time and
 * raises the launch count to 2. The report runs off the test thread, so each step waits for its
 * log line before reading the preferences.
 */
package com.meldelix.sdk.installtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.meldelix.wordtilt.Logs;
import com.meldelix.wordtilt.jni.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The launch record: the application's start reports it; later starts add to it. */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackerTest {
    @Test
    public void firstLaunchMarksTheInstallAndEachLaunchIsCounted() throws Exception {
        // the application's start reports its launch a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the tracker's thread logs the launch record
        Logs.await("InstallTracker", "appLaunch 5001 install launch 1 adId ");
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("install_tracker", Context.MODE_PRIVATE);
        // A positive install time shows the first launch wrote it.
        long installed = prefs.getLong("5001.install", 0);
        assertTrue(installed > 0);
        assertNotNull(prefs.getString("5001.adId", null));

        // the next start of the app
        InstallTracker.getInstance(RuntimeEnvironment.getApplication()).appLaunch(Globals.AppConstants.Z_LIVE_APP_ID());
        Logs.await("InstallTracker", "appLaunch 5001 launch 2 adId ");
        // The install time is written only on the first launch, so it is unchanged here.
        assertEquals(installed, prefs.getLong("5001.install", 0));
        assertEquals(2, prefs.getInt("5001.launches", 0));
    }
}
