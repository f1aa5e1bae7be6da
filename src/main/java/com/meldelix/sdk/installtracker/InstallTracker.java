/*
 * One tracker per process holds the application context and runs appLaunch work on a single
 * background thread. Each call loads advertising info. It then, in one preferences edit, stores
 * the first launch time, the incremented launch count and the advertising values, all keyed by the
 * app id.
 */
package com.meldelix.sdk.installtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the launches of an app in its preferences: the first launch marks the install, and
 * every launch is counted. The advertising id is loaded off the main thread, with each record.
 */
public class InstallTracker {
    private static final String TAG = "InstallTracker";
    private static final String PREFERENCES_FILE_NAME = "install_tracker";
    private static InstallTracker sInstance;

    private final Context mContext;
    /**
     * A single thread runs launches one at a time, so two calls never read the same count and lose
     * an increment.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private InstallTracker(Context context) {
        // The application context is kept because the tracker outlives any activity that first
        // asks for it; contexts passed to later getInstance calls are ignored.
        mContext = context.getApplicationContext();
    }

    public static synchronized InstallTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstallTracker(context);
        }
        return sInstance;
    }

    public void appLaunch(final String appId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GooglePlayServicesProxy.loadAdvertisingInfo(mContext);
                } catch (ClassNotFoundException e) {
                    // Without the Play services classes the launch is still recorded.
                    Log.w(TAG, "No advertising id", e);
                }
                SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
                // Keys carry the app id, so several apps can share the file: app id game gives
                // game.install and game.launches.
                String installKey = appId + ".install";
                String launchesKey = appId + ".launches";
                boolean install = !prefs.contains(installKey);
                // A missing count reads as 0, so the first launch stores 1 and a stored 2 becomes
                // 3.
                int launches = prefs.getInt(launchesKey, 0) + 1;
                SharedPreferences.Editor editor = prefs.edit();
                if (install) {
                    editor.putLong(installKey, System.currentTimeMillis());
                }
                editor.putInt(launchesKey, launches);
                editor.putString(appId + ".adId", GooglePlayServicesProxy.getAdId());
                editor.putBoolean(appId + ".limitedAdTracking", GooglePlayServicesProxy.getLimitedAdTracking());
                editor.commit();
                Log.i(TAG, "appLaunch " + appId + (install ? " install" : "") + " launch " + launches
                        + " adId " + GooglePlayServicesProxy.getAdId());
            }
        });
    }
}
