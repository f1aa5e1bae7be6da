/*
 * Stand-in for Google Analytics v3's EasyTracker. No analytics service is reachable here: it keeps
 * the fields set on it and logs each hit, with those fields, and each activity start and stop,
 * under the tag "EasyTracker".
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static EasyTracker sInstance;
    private final Map<String, String> mFields = new TreeMap<String, String>();

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public synchronized void set(String key, String value) {
        mFields.put(key, value);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(mFields);
        hit.putAll(params);
        Log.i(TAG, "send " + hit);
    }

    /**
     * Only logs; the library's EasyTracker also sends a screen view here when automatic activity
     * tracking is turned on in its settings.
     */
    public void activityStart(Activity activity) {
        Log.i(TAG, "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "activityStop " + activity.getClass().getSimpleName());
    }
}
