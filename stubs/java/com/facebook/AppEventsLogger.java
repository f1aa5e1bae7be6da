/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** App events go to android.util.Log under the tag "AppEventsLogger", with the app id and version. */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String mApplicationId;

    private AppEventsLogger(String applicationId) {
        mApplicationId = applicationId;
    }

    /**
     * Only logs, and the context is ignored; the SDK's activateApp reports the app activation to
     * Facebook.
     */
    public static void activateApp(Context context, String applicationId) {
        Log.i(TAG, "activateApp " + applicationId + " " + Settings.getAppVersion());
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + mApplicationId + " " + Settings.getAppVersion() + " " + eventName + " " + parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent " + mApplicationId + " " + Settings.getAppVersion() + " " + eventName + " " + valueToSum + " " + parameters);
    }
}
