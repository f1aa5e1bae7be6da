/*
 * Stand-in for the Crittercism crash-reporting SDK (com.crittercism.app.Crittercism). No crash
 * service is reachable here: each call is logged under the tag "Crittercism".
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
    private static final String TAG = "Crittercism";
    private static String sAppId;

    public static synchronized void initialize(Context context, String appId) {
        sAppId = appId;
        Log.i(TAG, "initialize " + appId);
    }

    public static synchronized void sendAppLoadData() {
        Log.i(TAG, "sendAppLoadData " + sAppId);
    }

    public static synchronized void logHandledException(Throwable throwable) {
        Log.i(TAG, "logHandledException " + throwable);
    }
}
