/*
 * Sends app events such as installs, logins, purchases and tutorial and level completion to the
 * MobileAppTracker SDK, and several of them also to the app's FacebookManager. The constructor
 * initializes both, sets hardware identifiers for markets other than Google Play, and schedules a
 * launch report on a separate install tracker one second later. Most event methods first attach
 * the current user's IDs from Globals.Auth, so the measured action carries them. Static bridge
 * methods let native code reach the instance the application owns.
 */
package com.meldelix.wordtilt.jni.managers;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.jni.Globals;
import com.meldelix.wordtilt.managers.FacebookManager;

import java.util.Collections;

public class InstallTrackerManager {
    private static final String LOG_TAG = InstallTrackerManager.class.getSimpleName();
    private Context mContext;
    private MobileAppTracker mMobileAppTracker = null;
    /**
     * Separate tracker; in this class it is used only for the delayed launch report.
     */
    private InstallTracker mInstallTracker;

    public InstallTrackerManager(Context context) {
        mContext = context;

        // Initialize the MobileAppTracker SDK.
        MobileAppTracker.init(mContext.getApplicationContext(), "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
        // Fetched after init so it refers to the tracker just configured.
        mMobileAppTracker = MobileAppTracker.getInstance();

        FacebookManager.initialize(context);

        // On Google Play, the advertising ID arrives later through updateAdvertisingId instead of
        // these hardware IDs.
        if(WordTiltApplication.getInstance().getMarket() != WordTiltApplication.Market.GOOGLE_PLAY) {
            // Set the device identifiers for markets other than Google Play
            mMobileAppTracker.setAndroidId(Settings.Secure.getString(mContext.getContentResolver(), "android_id"));
            String deviceId = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            mMobileAppTracker.setDeviceId(deviceId);
            WifiManager wm = null;
            // The catch covers a null WifiManager or null connection info, and the MAC address is
            // then left unset.
            try {
                wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                mMobileAppTracker.setMacAddress(wm.getConnectionInfo().getMacAddress());
            } catch (NullPointerException e) {
            }
        }

        // Initialize Alternate install tracker
        mInstallTracker = InstallTracker.getInstance(mContext);
        // Report the app launch after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mInstallTracker.appLaunch(Globals.AppConstants.Z_LIVE_APP_ID());
            }
        },1000);
    }

    public static InstallTrackerManager initialize() {
        return WordTiltApplication.getInstance().getInstallTrackerManager();
    }

    public void logSession(Activity activity) {
        // Referral sources are read from the activity before the session is measured, so the
        // session carries them.
        mMobileAppTracker.setReferralSources(activity);
        mMobileAppTracker.measureSession();
    }

    public void logNewInstall() {
        setUserIDForMobileInstallTracker();
        mMobileAppTracker.measureAction("registration");
    }

    // This will also update fb id if available
    public void logLoginToMeldelixAnonymous() {
        // IDs are set before measureAction so the login event carries them.
        setUserIDForMobileInstallTracker();
        setFacebookIDForMobileInstallTracker();

        String userName = Globals.Auth.getCurrentUserFBName();
        if (!TextUtils.isEmpty(userName)) {
            mMobileAppTracker.setUserName(userName);
        }

        mMobileAppTracker.measureAction("login");
    }

    public void logLoginToFacebook() {
        FacebookManager.getInstance().completedRegistration();
    }

    //updates ZID as well
    public void logCompletePurchase(String itemName, double priceUSD, String referenceId, String currencyCode) {
        setUserIDForMobileInstallTracker();
        setFacebookIDForMobileInstallTracker();

        // Quantity 1, with unit price and revenue both set to priceUSD: 4.99 gives one item at
        // 4.99 totalling 4.99, and the same figure is passed as the event revenue.
        MATEventItem eventItem = new MATEventItem(itemName, 1, priceUSD, priceUSD); //1 - quantity
        mMobileAppTracker.measureAction("purchase", Collections.singletonList(eventItem), priceUSD, currencyCode, referenceId);

        FacebookManager.getInstance().completedPurchase(itemName, priceUSD, referenceId, currencyCode);
    }

    // Log the completion of the in-game tutorial.
    public void logCompleteTutorial() {
        setUserIDForMobileInstallTracker();
        setFacebookIDForMobileInstallTracker();

        mMobileAppTracker.measureAction("tutorial_complete");
        FacebookManager.getInstance().completedTutorial();
    }

    public void logCompleteLevel(int level) {
        FacebookManager.getInstance().completedLevel(level);
        // The level is set on the tracker before measureAction so the level_achieved event reports
        // it.
        mMobileAppTracker.setEventLevel(level);
        mMobileAppTracker.measureAction("level_achieved");
    }

    // Sets the user's anonymous ZID as the UserID for MobileAppTracker
    private void setUserIDForMobileInstallTracker() {
        String anonZID = Globals.Auth.getCurrentUserAnonZID();
        // A null or "0" ID counts as no user and leaves any user ID set earlier in place.
        if (anonZID != null && !anonZID.equals("0")) {
            mMobileAppTracker.setUserId(anonZID);
        }
    }

    private void setFacebookIDForMobileInstallTracker() {
        String facebookID = Globals.Auth.getCurrentUserFBID();
        // Null or empty IDs are skipped, keeping any value set earlier.
        if (!TextUtils.isEmpty(facebookID)) {
            mMobileAppTracker.setFacebookUserId(facebookID);
        }
    }

    /**
     * Called after DeviceInfoManager's background fetch; a null result falls back to the Android
     * ID.
     */
    public void updateAdvertisingId(AdvertisingIdClient.Info adInfo) {
        if (adInfo != null) {
            mMobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
        } else {
            mMobileAppTracker.setAndroidId(Settings.Secure.getString(mContext.getContentResolver(), "android_id"));
        }
    }

    /**
     * Static entry points for native code; each resolves the application's instance on every call.
     */
    public static void bridgelogNewInstall() {
        WordTiltApplication.getInstance().getInstallTrackerManager().logNewInstall();
    }

    public static void bridgelogLoginToMeldelixAnonymous() {
        WordTiltApplication.getInstance().getInstallTrackerManager().logLoginToMeldelixAnonymous();
    }

    public static void bridgelogLoginToFacebook() {
        WordTiltApplication.getInstance().getInstallTrackerManager().logLoginToFacebook();
    }

    public static void bridgelogCompletePurchase(String itemName, double priceUSD, String referenceId, String currencyCode) {
        WordTiltApplication.getInstance().getInstallTrackerManager().logCompletePurchase(itemName, priceUSD, referenceId, currencyCode);
    }

    public static void bridgeLogCompleteTutorial() {
        WordTiltApplication.getInstance().getInstallTrackerManager().logCompleteTutorial();
    }

    public static void bridgeLogCompletedLevel(int levelNumber) {
        WordTiltApplication.getInstance().getInstallTrackerManager().logCompleteLevel(levelNumber);
    }
}
