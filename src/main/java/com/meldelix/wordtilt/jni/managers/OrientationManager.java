/*
 * Turns raw orientation sensor angles into one of four display rotations and sends each change to
 * native code on the GL thread. When the system auto-rotate setting is off, control goes back to
 * the engine's accelerometer. If the setting cannot be read, the accelerometer is enabled and
 * listening stops. The constructor records a -90 degree offset when the default display is not at
 * its natural rotation, and every known angle is shifted by it before being sorted into a band.
 * setEnabled turns sensor listening on or off through the application's instance.
 */
package com.meldelix.wordtilt.jni.managers;

import android.content.Context;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.util.Log;
import com.meldelix.wordtilt.util.ThreadUtils;

import org.cocos2dx.lib.Cocos2dxHelper;

public class OrientationManager extends OrientationEventListener {
    private static final String TAG = OrientationManager.class.getSimpleName();
    private final Context mContext;
    /**
     * Last two computed rotations; a native update is posted only when they differ.
     */
    private int mPrevRotation;
    private int mRotation;
    /**
     * Mirrors the auto-rotate setting: true whenever the setting is anything but 1.
     */
    boolean mRotationLocked;
    /**
     * Degrees added to each sensor angle: 0 when the display is at its natural rotation, -90 for
     * any other rotation.
     */
    private int rotationChange;

    public OrientationManager(Context context) {
        super(context);
        mContext = context;
        mPrevRotation = 0;
        mRotation = 0;
        mRotationLocked = false;
        int rotation = ((WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0) {
            rotationChange = 0;
        } else {
            rotationChange = -90;
        }
    }

    /**
     *
     * @param orientation  value between 0 and 359 where 0 (and 360) denotes portrait
     */
    @Override
    public void onOrientationChanged(int orientation) {
        try {
            // Re-read on every sensor event, so a change to the setting takes effect on the next
            // event.
            mRotationLocked = Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) != 1;
        } catch (Settings.SettingNotFoundException e) {
            // Allow accelerometer on failure to determine device rotation lock state
            Cocos2dxHelper.enableAccelerometer();
            // Stops further sensor events, leaving the accelerometer in charge.
            disable();
            return;
        }
        if (!mRotationLocked) {
            if (orientation != ORIENTATION_UNKNOWN) {
                // the -90 shift wraps around, for example 30 becomes 300
                orientation = (orientation + rotationChange + 360) % 360;
            }
            // While rotation is driven from here, the engine's accelerometer input is switched
            // off.
            Cocos2dxHelper.disableAccelerometer();
            // Each band covers 90 degrees centred on a rotation. The -1 "unknown" value matches no
            // band and leaves the rotation unchanged.
            if (orientation >= 0 && orientation < 45 || (orientation >= 315 && orientation < 361)) {
                // A raw 100 with the -90 offset becomes 10 and lands here as ROTATION_0; the old
                // value moves to mPrevRotation for the change test.
                mPrevRotation = mRotation;
                mRotation = Surface.ROTATION_0;
            } else if (orientation >= 45 && orientation < 135) {
                mPrevRotation = mRotation;
                mRotation = Surface.ROTATION_90;
            } else if (orientation >= 135 && orientation < 225) {
                mPrevRotation = mRotation;
                mRotation = Surface.ROTATION_180;
            } else if (orientation >= 225 && orientation < 315) {
                mPrevRotation = mRotation;
                mRotation = Surface.ROTATION_270;
            }
            // The task reads mRotation when it runs on the GL thread, so it sends the latest
            // value.
            if (mPrevRotation != mRotation) {
                WordTiltApplication.runOnGLThread(new Runnable() {
                    public void run() {
                        try {
                            nativeOnOrientationChanged(mRotation);
                        } catch (UnsatisfiedLinkError error) {
                            // If the native method is not linked, the device falls back to the
                            // accelerometer.
                            Cocos2dxHelper.enableAccelerometer();
                        }
                    }
                });
            }
        } else {
            // Auto-rotate is off, so the engine reads the accelerometer instead.
            Cocos2dxHelper.enableAccelerometer();
        }
    }

    public int getRotation() {
        return mRotation;
    }

    public boolean isRotationLocked() {
        return mRotationLocked;
    }

    /**
     * Does nothing while the application or its manager is absent; an exception thrown while
     * toggling is swallowed.
     */
    public static void setEnabled(final boolean enabled) {
        final WordTiltApplication application = WordTiltApplication.getInstance();
        if (application != null && application.getOrientationManager() != null) {
            ThreadUtils.runOnUiThreadImmediate(new Runnable() {
                public void run() {
                    Log.d(TAG, "setEnabled=" + enabled);
                    try {
                        if (enabled) {
                            application.getOrientationManager().enable();
                        } else {
                            application.getOrientationManager().disable();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Implemented in native code; receives one of the Surface rotation constants.
     */
    public static native void nativeOnOrientationChanged(int i);
}
