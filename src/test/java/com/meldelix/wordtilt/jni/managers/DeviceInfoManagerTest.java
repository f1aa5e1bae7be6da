/*
 * Covers the static bridges the game reads for device facts, the active flag that follows activity
 * resume and pause, and connectivity broadcasts forwarded to the engine. Network calls reach the
 * engine on another thread, so the test waits on the log rather than reading it once. awaitGame is
 * shared with OrientationManagerTest.
 */
package com.meldelix.wordtilt.jni.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.meldelix.wordtilt.Logs;
import com.meldelix.wordtilt.WordTiltActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Device facts for the game and network changes reaching it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoManagerTest {

    @Test
    public void gameReadsDeviceFacts() {
        // a phone installed from Google Play
        assertEquals("3", DeviceInfoManager.bridgeGetClientID());
        assertEquals("1.0.1", DeviceInfoManager.bridgeGetAppVersionWithBuildNumber());
        // Robolectric's default connectivity reports an active network, so the device counts as
        // online.
        assertTrue(DeviceInfoManager.bridgeIsOnline());
    }

    @Test
    public void applicationIsActiveBetweenResumeAndPause() {
        ActivityController<WordTiltActivity> screen = Robolectric.buildActivity(WordTiltActivity.class).setup();
        // The active flag goes false on pause and back to true on resume.
        screen.pause();
        assertFalse(DeviceInfoManager.isApplicationActive());
        screen.resume();
        assertTrue(DeviceInfoManager.isApplicationActive());
    }

    @Test
    public void networkChangesReachTheGame() throws Exception {
        Robolectric.buildActivity(WordTiltActivity.class).setup();
        Context application = RuntimeEnvironment.getApplication();
        // With the default active network, the connectivity broadcast is reported as an
        // established connection.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        awaitGame("DeviceInfoManager.onNetworkConnectionEstablished()");

        // Clearing the active network makes the next broadcast report a closed connection.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        awaitGame("DeviceInfoManager.onNetworkConnectionClosed()");
    }

    /** Waits for the engine stand-in to log the call; the engine's thread delivers it. */
    static void awaitGame(String call) throws InterruptedException {
        // Logs.await returns a logged message that starts with the given text; equality here
        // demands the exact call with nothing after it.
        assertEquals(call, Logs.await("cocos2dcpp", call));
    }
}
