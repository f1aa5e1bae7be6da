/*
 * Stand-in for the MobileAppTracker install-attribution SDK. Its servers are not reachable here:
 * it keeps the identifiers it is given and logs each measured session or action, with them, under
 * the tag "MobileAppTracker".
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";
    private static MobileAppTracker sInstance;
    private final Map<String, Object> mIds = new TreeMap<String, Object>();
    private int mEventLevel;

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        // The context and conversion key, which the real SDK needs to reach its servers, go unused
        // here; each call replaces the instance and drops identifiers set before it.
        sInstance = new MobileAppTracker();
        Log.i(TAG, "init " + advertiserId);
    }

    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    public synchronized void setAndroidId(String androidId) {
        mIds.put("androidId", androidId);
    }

    public synchronized void setDeviceId(String deviceId) {
        mIds.put("deviceId", deviceId);
    }

    public synchronized void setMacAddress(String macAddress) {
        mIds.put("macAddress", macAddress);
    }

    public synchronized void setGoogleAdvertisingId(String adId, boolean limitAdTracking) {
        mIds.put("googleAdvertisingId", adId);
        mIds.put("limitAdTracking", limitAdTracking);
    }

    public synchronized void setUserId(String userId) {
        mIds.put("userId", userId);
    }

    public synchronized void setFacebookUserId(String facebookUserId) {
        mIds.put("facebookUserId", facebookUserId);
    }

    public synchronized void setUserName(String userName) {
        mIds.put("userName", userName);
    }

    public synchronized void setEventLevel(int level) {
        mEventLevel = level;
    }

    public synchronized void setReferralSources(Activity activity) {
        mIds.put("referralSource", activity.getCallingPackage());
    }

    public synchronized void measureSession() {
        Log.i(TAG, "measureSession " + mIds);
    }

    public synchronized void measureAction(String event) {
        Log.i(TAG, "measureAction " + event + " level=" + mEventLevel + " " + mIds);
    }

    public synchronized void measureAction(String event, List<MATEventItem> items, double revenue, String currency,
            String referenceId) {
        Log.i(TAG, "measureAction " + event + " items=" + items + " revenue=" + revenue + " currency=" + currency
                + " reference=" + referenceId + " " + mIds);
    }
}
