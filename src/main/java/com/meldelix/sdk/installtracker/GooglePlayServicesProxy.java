/*
 * Caches the device advertising ID and the limit-ad-tracking flag, read once by reflection from
 * the Google Play Services AdvertisingIdClient so that the SDK does not link against that library
 * directly. loadAdvertisingInfo resolves the client through the nested reflection holders and
 * stores the results in static fields, which the two getters return. Until a load has run, the
 * getters give null and false. Loads are serialized on the class lock.
 */
package com.meldelix.sdk.installtracker;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.meldelix.sdk.zap.reflection.ReflectionClass;
import com.meldelix.sdk.zap.reflection.ReflectionMethod;

public class GooglePlayServicesProxy {
    private static final String TAG = "GooglePlayServicesProxy";
    /**
     * Set only after a fetch attempt off the main thread, whether or not it succeeded; a null
     * context or a main-thread call leaves it false, so a later call retries.
     */
    private static boolean sLoaded = false;
    private static String sAdId = null;
    private static boolean sLimitedAdTracking = false;

    /**
     * Interface fields are implicitly static and final, so these lookups run once, when the holder
     * is first touched, and each is null if its class cannot be loaded.
     */
    interface GooglePlayServicesClass {
        Class<?> AdvertisingIdClient = ReflectionClass.load("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Class<?> Info                = ReflectionClass.load("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
    }

    /**
     * Built from the holder above; a null class gives a ReflectionMethod whose invocations return
     * null or the given default.
     */
    private interface GooglePlayServicesMethod {
        ReflectionMethod getAdvertisingIdInfo     = new ReflectionMethod(GooglePlayServicesClass.AdvertisingIdClient, "getAdvertisingIdInfo", Context.class);
        ReflectionMethod getId                    = new ReflectionMethod(GooglePlayServicesClass.Info,                "getId");
        ReflectionMethod isLimitedAdTrackingEnabled = new ReflectionMethod(GooglePlayServicesClass.Info,                "isLimitAdTrackingEnabled");
    }

    // Fetches the advertising ID and limited-ad-tracking flag once; must be called off the main thread
    public static synchronized void loadAdvertisingInfo(Context context) throws ClassNotFoundException {
        if (!sLoaded) {
            if (GooglePlayServicesClass.AdvertisingIdClient != null) {
                if (context == null) {
                    Log.e(TAG, "Load Adveriting Info failed, context is null");
                } else if (Looper.myLooper() == Looper.getMainLooper()) {
                    Log.e(TAG, "Load Advertising Info failed: attempting to fetch in main thread");
                } else {
                    try {
                        // Exceptions thrown inside getAdvertisingIdInfo are logged and turned into
                        // null by invokeObject, so they end in the null branch below rather than
                        // in the catch.
                        Object advertingInfo = GooglePlayServicesMethod.getAdvertisingIdInfo.invokeObject(null, context);
                        if(advertingInfo != null) {
                            sAdId = GooglePlayServicesMethod.getId.invokeString(advertingInfo, null);
                            Log.d(TAG, "Ad ID:" + sAdId);
                            // Falls back to false when the call yields null or a non-Boolean.
                            sLimitedAdTracking = GooglePlayServicesMethod.isLimitedAdTrackingEnabled.invokeBoolean(advertingInfo, false);
                            Log.d(TAG, "Limited Ad Tracking:" + sLimitedAdTracking);
                        }
                        else {
                            Log.d(TAG, "Failed to fetch advertising info, advertingInfo object is null");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Advertising info is unavailable", e);
                    }
                    sLoaded = true;
                }
                return;
            }

            // Reached on every call while the class is absent, because sLoaded is never set on
            // this path.
            throw new ClassNotFoundException("AdvertisingIdClient not found.  The GooglePlayServices SDK is missing!");
        }
    }

    public static String getAdId() {
        return sAdId;
    }

    public static boolean getLimitedAdTracking() {
        return sLimitedAdTracking;
    }
}
