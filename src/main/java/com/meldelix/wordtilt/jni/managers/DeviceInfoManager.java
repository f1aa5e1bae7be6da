/*
 * Reports device, app and network facts to the native game layer and pushes network-change events
 * to it. One instance is owned by the application object, and each static bridge method looks it
 * up there on every call, so the application must have built it first. The constructor registers a
 * connectivity receiver and reads the tablet flag from resources. On Google Play builds only, it
 * also fetches the advertising ID on a background thread, stores it in mAdInfo and then hands it
 * to the install tracker on the main thread. Until that fetch succeeds, getAdvertisingID returns
 * an empty string.
 */
package com.meldelix.wordtilt.jni.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.push.c2dm.C2DMConstants;
import com.meldelix.wordsontour.R;
import com.meldelix.wordtilt.WordTiltActivity;
import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.jni.Globals;
import com.meldelix.wordtilt.util.Log;
import com.meldelix.wordtilt.util.SystemUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public class DeviceInfoManager {
    private static final String LOG_TAG = DeviceInfoManager.class.getSimpleName();
    private Context mContext;
    private boolean mIsTablet;
    private ConnectivityManager mConnectivityManager;
    /**
     * Stays null until a background fetch succeeds; a later failed fetch never clears a value
     * already stored.
     */
    private AdvertisingIdClient.Info mAdInfo = null;
    /**
     * Cache for getBuildNumber; empty means not yet read or not found, so the lookup is retried on
     * the next call.
     */
    private String mBuildNumber = "";

    /**
     * Codes handed to the native side by getInstallationSource.
     */
    private static final int INSTALLATION_SOURCE_GOOGLE = 0;
    private static final int INSTALLATION_SOURCE_AMAZON = 1;

    /**
     * Codes handed to the native side by getPushNotificationTransport.
     */
    private static final int PUSH_NOTIFICATION_TRANSPORT_GCM = 0;
    private static final int PUSH_NOTIFICATION_TRANSPORT_ADM = 1;

    public DeviceInfoManager(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver is a static nested class, so it reaches the native layer only through
        // Globals and reads connectivity from the broadcast's own context.
        mContext.registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        setIsTablet(mContext.getResources().getBoolean(R.bool.isTablet));
        // The advertising ID lookup blocks and may not run on the main thread, so it goes through
        // an AsyncTask; other markets keep mAdInfo null.
        if(WordTiltApplication.getInstance().getMarket() == WordTiltApplication.Market.GOOGLE_PLAY) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    setAdvertisingId();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread after the fetch; mAdInfo may still be null, and the
                    // tracker then falls back to the Android ID.
                    WordTiltApplication.getInstance().getInstallTrackerManager().updateAdvertisingId(mAdInfo);
                }
            }.execute();
        }
    }

    /**
     * Returns the instance the application already owns; it never constructs one.
     */
    public static DeviceInfoManager initialize() {
        return WordTiltApplication.getInstance().getDeviceInfoManager();
    }

    public boolean isOnline() {
        return isOnline(mConnectivityManager);
    }

    /**
     * Static so the connectivity receiver can use it without an instance; having no active network
     * counts as offline.
     */
    private static boolean isOnline(ConnectivityManager connManager) {
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    public boolean isTablet() {
        return mIsTablet;
    }

    private void setIsTablet(boolean val) {
        mIsTablet = val;
    }

    /**
     * Picks one of four fixed IDs by market and form factor: Amazon tablet, Amazon phone, then
     * tablet or phone for every other market.
     */
    public String getClientID() {
        if(WordTiltApplication.getInstance().getMarket() == WordTiltApplication.Market.AMAZON) {
            return (isTablet() ? "24" : "35");
        }
        return (isTablet() ? "13" : "3");
    }

    public String getDeviceID() {
        // ANDROID_ID can be null; callers always get a string, which is empty when the ID is
        // missing.
        String result = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (result == null) {
            result = "";
        }
        return result;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDevicePlatform() {
        // Lower-cases only the model, using the English locale so the result does not vary with
        // the device language; manufacturer samsung and model SM-G900F give samsung_sm-g900f.
        return Build.MANUFACTURER + "_" + Build.MODEL.toLowerCase(Locale.ENGLISH);
    }

    public String getCarrierNetwork() {
        String networkName;
        // A missing telephony service and a null operator name both yield an empty string.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            networkName = "";
        } else {
            networkName = tm.getNetworkOperatorName();
            if (networkName == null) {
                networkName = "";
            }
        }
        return networkName;
    }

    public String getAdvertisingID() {
        return mAdInfo != null ? mAdInfo.getId() : "";
    }

    public String getInternetConnectionSource() {
        return SystemUtils.getConnectionType(mContext);
    }

    public String getAppVersion() {
        String version = "";
        try {
            // If the package lookup fails, the empty default is returned.
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing to do, we won't have a version number for some odd reason.
        }
        return version;
    }

    public String getBuildNumber() {
        // Reads manifest meta-data and caches it. The catch-all also covers a missing meta-data
        // bundle, which leaves the value empty so the next call tries again.
        if (TextUtils.isEmpty(mBuildNumber)) {
            try {
                ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = ai.metaData;
                if (metaData.containsKey("BUILD_NUMBER")) {
                    // toString turns numeric meta-data values, which the bundle stores as numbers,
                    // into text.
                    mBuildNumber = metaData.get("BUILD_NUMBER").toString();
                    Log.i(LOG_TAG, "Build number=" + mBuildNumber);
                }
            } catch (Exception e) {
                mBuildNumber = "";
            }
        }
        return mBuildNumber;
    }

    public String deviceLanguage() {
        // Returns the language name as shown in the current default locale, not a language code.
        return Locale.getDefault().getDisplayLanguage();
    }

    public static boolean isApplicationActive() {
        return WordTiltActivity.isActive();
    }

    /**
     * Any market other than Amazon reports the Google code.
     */
    public static int getInstallationSource() {
        if(WordTiltApplication.getInstance().getMarket() == WordTiltApplication.Market.AMAZON) {
            return INSTALLATION_SOURCE_AMAZON;
        }
        return INSTALLATION_SOURCE_GOOGLE;
    }

    public static int getPushNotificationTransport() {
        if(C2DMConstants.getActiveTransport() == C2DMConstants.Transport.ADM) {
            return PUSH_NOTIFICATION_TRANSPORT_ADM;
        }
        return PUSH_NOTIFICATION_TRANSPORT_GCM;
    }

    /**
     * Blocking call that must run off the main thread; on any of the caught failures, mAdInfo
     * keeps its previous value.
     */
    public void setAdvertisingId(){
        AdvertisingIdClient.Info adInfo = null;

        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException getting advertising Id");
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(LOG_TAG, "GooglePlayServicesNotAvailableException getting advertising Id", e);
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "IllegalStateException getting advertising Id", e);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(LOG_TAG, "GooglePlayServicesRepairableException getting advertising Id", e);
        }

        if (adInfo != null) {
            mAdInfo = adInfo;
        }
    }

    /**
     * Static entry points for native code; each fetches the application's instance on every call.
     */
    public static boolean bridgeIsOnline() {
        return WordTiltApplication.getInstance().getDeviceInfoManager().isOnline();
    }

    public static boolean bridgeIsTablet() {
        return WordTiltApplication.getInstance().getDeviceInfoManager().isTablet();
    }

    public static String bridgeGetDeviceID() {
        return WordTiltApplication.getInstance().getDeviceInfoManager().getDeviceID();
    }

    public static String bridgeGetClientID() {
        return WordTiltApplication.getInstance().getDeviceInfoManager().getClientID();
    }

    public static String bridgeGetCarrierNetwork() {
        return WordTiltApplication.getInstance().getDeviceInfoManager().getCarrierNetwork();
    }

    public static String bridgeGetAdvertisingID() {
        return WordTiltApplication.getInstance().getDeviceInfoManager().getAdvertisingID();
    }

    public static String bridgeGetInternetConnectionSource() {
        return WordTiltApplication.getInstance().getDeviceInfoManager().getInternetConnectionSource();
    }

    public static String bridgeGetAppVersion() {
        return WordTiltApplication.getInstance().getDeviceInfoManager().getAppVersion();
    }

    /**
     * Joins version and build with a dot: version 2.1 with build 345 gives 2.1.345, and with no
     * build number found it gives 2.1.LOCAL_BUILD.
     */
    public static String bridgeGetAppVersionWithBuildNumber() {
        String version = bridgeGetAppVersion();
        String buildNumber = WordTiltApplication.getInstance().getDeviceInfoManager().getBuildNumber();
        if (TextUtils.isEmpty(buildNumber)) {
            buildNumber = "LOCAL_BUILD";
        }
        version = version + "." + buildNumber;
        return version;
    }

    public static String bridgeDeviceLanguage() {
        return WordTiltApplication.getInstance().getDeviceInfoManager().deviceLanguage();
    }

    /**
     * Converts the economy manager's server Date from milliseconds to seconds and keeps the
     * fraction, so 1500 ms becomes 1.5.
     */
    public static double getServerTime() {
        Date date = EconomyManager.getSharedManager().getServerTime();
        return (date.getTime()/1000.0);
    }

    /**
     * Receives the connectivity broadcasts registered by the constructor and tells native code
     * whether the device is online or offline.
     */
    public static class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "ConnectionChangeReceiver::onReceive - network connectivity change");

            final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Connectivity is checked inside the GL-thread task, so the native callback reflects
            // the state when the task runs, not when the broadcast arrived.
            WordTiltApplication.runOnGLThread(new Runnable() {
                public void run() {
                    if (isOnline(connectivityManager)) {
                        Globals.DeviceInfoManager.onNetworkConnectionEstablished();
                    } else {
                        Globals.DeviceInfoManager.onNetworkConnectionClosed();
                    }
                }
            });
        }
    }

}
