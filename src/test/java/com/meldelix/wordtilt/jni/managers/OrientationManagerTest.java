/*
 * Feeds orientation angles to OrientationManager and checks the rotation index it forwards to the
 * engine, which arrives on another thread and is awaited on the log. The auto-rotate system
 * setting is written first because the manager reads it. When it is absent the read fails and the
 * manager only re-enables the accelerometer. A rotated display shifts the angle before it is
 * sorted into a band.
 */
package com.meldelix.wordtilt.jni.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.Surface;

import com.meldelix.wordtilt.Logs;
import com.meldelix.wordtilt.WordTiltActivity;
import com.meldelix.wordtilt.WordTiltApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/** Rotation changes reaching the game. */
@RunWith(RobolectricTestRunner.class)
public class OrientationManagerTest {

    @Test
    public void rotationBandChangeReachesTheGame() throws Exception {
        Robolectric.buildActivity(WordTiltActivity.class).setup();
        // Turns auto-rotate on; the manager consults this system setting on each angle change.
        Settings.System.putInt(WordTiltApplication.getInstance().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        // Enabled explicitly so the angle is forwarded to the engine.
        OrientationManager.setEnabled(true);
        // the sensor's angle, as Android hands it to the listener: in the band of a 90 degree rotation
        WordTiltApplication.getInstance().getOrientationManager().onOrientationChanged(100);
        // Index 1 is Surface.ROTATION_90.
        DeviceInfoManagerTest.awaitGame("OrientationManager.nativeOnOrientationChanged(1)");
    }

    @Test
    public void shiftedAngleWrapsIntoItsBandWhenTheDisplayStartsRotated() throws Exception {
        Robolectric.buildActivity(WordTiltActivity.class).setup();
        Settings.System.putInt(WordTiltApplication.getInstance().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // shifted by -90, an angle of 30 lies in the band of a 270 degree rotation
        new OrientationManager(WordTiltApplication.getInstance().getApplicationContext()).onOrientationChanged(30);
        DeviceInfoManagerTest.awaitGame("OrientationManager.nativeOnOrientationChanged(3)");
    }

    @Test
    public void failedSettingsReadLeavesTheAccelerometerEnabled() {
        Robolectric.buildActivity(WordTiltActivity.class).setup();
        // no auto-rotate setting is stored, so reading it fails
        WordTiltApplication.getInstance().getOrientationManager().onOrientationChanged(100);
        // The fallback is visible only as the last Cocos2dxHelper message.
        assertEquals("enableAccelerometer", Logs.last("Cocos2dxHelper"));
    }
}
