/*
 * Stand-in for cocos2d-x's Java part (org.cocos2dx.lib.Cocos2dxHelper): the running engine
 * activity, the engine's own thread ("GLThread", where runOnGLThread runs its tasks), the effects
 * volume and the accelerometer switch. Each accelerometer change is logged under the tag
 * "Cocos2dxHelper".
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class Cocos2dxHelper {
    private static final String TAG = "Cocos2dxHelper";
    private static Activity sActivity;
    private static Handler sGLHandler;
    /**
     * Never changed here, so getEffectsVolume always answers 1.0; cocos2d-x reads the sound
     * engine's current volume.
     */
    private static float sEffectsVolume = 1.0f;
    private static final SensorEventListener sAccelerometerListener = new SensorEventListener() {
        // Readings are dropped here, unlike cocos2d-x, which passes each one to the engine.
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    static void init(Activity activity) {
        sActivity = activity;
    }

    static void clear(Activity activity) {
        if (sActivity == activity) {
            sActivity = null;
        }
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /** Runs the task on the engine's thread, in the order posted. */
    public static synchronized void runOnGLThread(Runnable runnable) {
        // cocos2d-x queues the task on its GL view's render thread; here a separate thread is
        // started on first use.
        if (sGLHandler == null) {
            HandlerThread thread = new HandlerThread("GLThread");
            thread.start();
            sGLHandler = new Handler(thread.getLooper());
        }
        sGLHandler.post(runnable);
    }

    public static float getEffectsVolume() {
        return sEffectsVolume;
    }

    public static void enableAccelerometer() {
        SensorManager sensorManager = sensorManager();
        if (sensorManager != null) {
            sensorManager.registerListener(sAccelerometerListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
        Log.i(TAG, "enableAccelerometer");
    }

    public static void disableAccelerometer() {
        SensorManager sensorManager = sensorManager();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sAccelerometerListener);
        }
        Log.i(TAG, "disableAccelerometer");
    }

    private static SensorManager sensorManager() {
        return sActivity == null ? null : (SensorManager) sActivity.getSystemService(Context.SENSOR_SERVICE);
    }
}
