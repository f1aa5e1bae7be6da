/*
 * Connects the game to the ad SDK. setEnvironment starts the SDK and passes the application's
 * shared instance as its delegate, and setTargeting attaches user and experiment targeting
 * parameters. initializeAds builds the banner, interstitial, prestitial and more-games ad objects
 * from the current activity and stores them in static fields. The static show, hide and precache
 * methods then act on those fields and do nothing while a field is still null. onSuccess reports
 * the held incentivized credit back to the SDK.
 */
package com.meldelix.wordtilt.jni.managers;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.zap.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.zap.model.IncentivizedCredit;
import com.meldelix.wordtilt.WordTiltActivity;
import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.jni.Globals;
import com.meldelix.wordtilt.util.Log;
import com.meldelix.wordtilt.util.ThreadUtils;

/**
 * Acts as both the ads delegate and the credit request listener. Instance state is only the
 * context and the pending credit, while the ad objects are static so the static entry points can
 * reach them.
 */
public class MeldelixAdManager implements AdsDelegate, GenericRequestListener  {
    private static final String TAG = WordTiltActivity.class.getSimpleName();

    private Context mContext;

    @Override
    public void onSuccess() {
        // The held credit is reported only while the SDK is started and not paused; otherwise it
        // stays stored for a later success.
        if (MeldelixAdsManager.wasStarted() && !MeldelixAdsManager.isPaused()) {
            MeldelixAdsManager.onProcessedCredit(mIncentivizedCredit);
            // Clearing after reporting keeps the same credit from being reported again on the next
            // success.
            mIncentivizedCredit = null;
        }
    }

    @Override
    public void onError(EconomyErrorCode errorCode, String message) {
        // Only logs the failure; the held credit is left as it was.
        com.meldelix.wordtilt.util.Log.e("ZADE", "Error in processing incentivized credit. Code = " +
                errorCode.getErrorCode() + " Message = " + message);
    }

    /**
     * These are set only inside initializeAds and stay null until it has found an activity, which
     * is why each show, hide and precache method checks for null first.
     */
    protected static BannerView mBannerView;
    protected static InterstitialAd mInterstitialAd;
    protected static PrestitialAd mPrestitialAd;
    protected static InterstitialAd moreGamesList;

    private IncentivizedCredit mIncentivizedCredit = null;

    public MeldelixAdManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the instance the application already holds rather than creating one; nothing is set
     * up by this call.
     */
    public static MeldelixAdManager initialize() {
        return WordTiltApplication.getInstance().getMeldelixAdManager();
    }

    public Context getContext() {
        return mContext;
    }

    public static void setEnvironment() {

        // The context comes from the application's manager instance, and its application context
        // is what reaches the SDK.
        Context context = WordTiltApplication.getInstance().getMeldelixAdManager().getContext();
        String meldelixAppId = Globals.AppConstants.Z_LIVE_APP_ID();
        // Integer.parseInt throws NumberFormatException if the client ID is not a plain integer,
        // and then start is never reached.
        int cid = Integer.parseInt(Globals.DeviceInfoManager.clientID());
        // The application's own instance is passed as the delegate, so SDK callbacks land on the
        // same object whose context was used.
        MeldelixAdsManager.start(context.getApplicationContext(), ZapAnonymousAuthorization.getSharedInstance(meldelixAppId), meldelixAppId, cid, WordTiltApplication.getInstance().getMeldelixAdManager());
    }

    public static void setTargeting(String variant) {
        // Facebook values are sent only when authenticated, and each one only when it is
        // non-empty.
        if (Globals.Auth.isFBAuthenticated()) {
            String facebookId = Globals.Auth.getCurrentUserFBID();
            if (!TextUtils.isEmpty(facebookId)) {
                MeldelixAdsManager.setFacebookId(facebookId);
            }

            String facebookAccessToken = Globals.Auth.getFacebookAccessToken();
            if (!TextUtils.isEmpty(facebookAccessToken)) {
                MeldelixAdsManager.setFacebookToken(facebookAccessToken);
            }

        }

        String playerId = Globals.Auth.getCurrentUserPlayerID();

        // A null player ID or "0" is treated as no player, so no alternate user ID is sent.
        if (playerId != null && !playerId.equals("0")) {
            MeldelixAdsManager.addGlobalTargetingParameter("alternateUserId.playerId", new AdTargetingValue(playerId));
        }
        String globalTargetingExpName = "wot_zade";
        // For example, variant "B" adds the parameter "experiment.wot_zade" with the value "B";
        // this line runs on every call, whatever the login state.
        MeldelixAdsManager.addGlobalTargetingParameter("experiment." + globalTargetingExpName, new AdTargetingValue(variant));
    }

    public static void initializeAds() {
        ThreadUtils.runOnUiThreadImmediate(new Runnable() {
            @Override
            public void run() {

            // With no current activity, nothing is built and the fields keep their earlier values,
            // null on a first call.
            WordTiltActivity activity = (WordTiltActivity)WordTiltApplication.getInstance().getCurrentActivity();
            if(null != activity) {
                mBannerView = activity.addBannerAdsLayout();
                if (null != mBannerView) {
                    // The banner starts hidden and appears only once showBannerAd is called.
                    hideBannerAd();
                }
                mInterstitialAd = activity.setupInterstitialAd();
                // The interstitial and the more-games list are precached at creation; the
                // prestitial is left for precachePrestitialAd.
                mInterstitialAd.precache();
                mPrestitialAd = activity.setupPrestitialAd();
                moreGamesList = activity.setupMoreGamesList();
                moreGamesList.precache();
            }
            }
        });
    }

    public static void showBannerAd() {
        ThreadUtils.runOnUiThreadImmediate(new Runnable() {
            @Override
            public void run() {
                if (null != mBannerView) {
                    // Visibility changes are paired with onViewShown and onViewHidden so the SDK
                    // learns of each change along with the view.
                    mBannerView.setVisibility(View.VISIBLE);
                    mBannerView.onViewShown();
                }
            }
        });
    }

    public static void hideBannerAd() {
        ThreadUtils.runOnUiThreadImmediate(new Runnable() {
            @Override
            public void run() {
                if (null != mBannerView) {
                    mBannerView.setVisibility(View.GONE);
                    mBannerView.onViewHidden();
                }
            }
        });
    }

    public static void showInterstitialAd() {
        ThreadUtils.runOnUiThreadImmediate(new Runnable() {
            @Override
            public void run() {
                if (null != mInterstitialAd) {
                    mInterstitialAd.show();
                }
            }
        });
    }

    public static void precacheInterstitialAd() {
        ThreadUtils.runOnUiThreadImmediate(new Runnable() {
            @Override
            public void run() {
                if (null != mInterstitialAd) {
                    // Loads a fresh interstitial, for example after one has been shown.
                    mInterstitialAd.precache();
                }
            }
        });
    }

    /**
     * Does nothing until initializeAds has set up mPrestitialAd.
     */
    public static void showPrestitialAd() {
        ThreadUtils.runOnUiThreadImmediate(new Runnable() {
            @Override
            public void run() {
                if(null != mPrestitialAd) {
                    mPrestitialAd.showIfAvailable();
                }
            }
        });
    }

    public static void precachePrestitialAd() {
        ThreadUtils.runOnUiThreadImmediate(new Runnable() {
            @Override
            public void run() {
                if(null != mPrestitialAd) {
                    mPrestitialAd.precache();
                }
            }
        });
    }

    public static void showMoreGamesList() {
        ThreadUtils.runOnUiThreadImmediate(new Runnable() {
            @Override
            public void run() {
                if (null != moreGamesList) {
                    moreGamesList.show();
                }
            }
        });
    }

    @Override
    public void processCredit(IncentivizedCredit credit) {
        // Not needed at the moment.
    }
}
