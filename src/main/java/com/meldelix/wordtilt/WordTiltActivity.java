package com.meldelix.wordtilt;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.crittercism.app.Crittercism;
import com.facebook.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.example.games.basegameutils.GameHelper;
import com.google.example.games.basegameutils.GameHelperUtils;
import com.jirbo.adcolony.AdColony;
import com.meldelix.sdk.cxx.CXXContext;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobileads.BannerAdDelegate;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.PrestitialAdDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.wordsontour.R;
import com.meldelix.wordtilt.jni.Globals;
import com.meldelix.wordtilt.jni.managers.StorageManager;
import com.meldelix.wordtilt.jni.managers.TwitterManager;
import com.meldelix.wordtilt.util.Log;
import com.meldelix.wordtilt.util.ThreadUtils;
import com.meldelix.wordtilt.util.constants.TrackingConstants;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * Extends from the Cocos2dxActivity providing some features that the stock
 * Cocos2dxActivity does not provide.
 */
public class WordTiltActivity extends Cocos2dxActivity implements TrackingConstants,
        GameHelper.GameHelperListener {

    private static final String TAG = WordTiltActivity.class.getSimpleName();
    private InterstitialAd mInterstitialAd;
    private PrestitialAd mPrestitialAd;
    private InterstitialAd mMoreGamesList;

    private static final String SESSION_START_TIMESTAMP_KEY = "sessionStartTimeStamp";

    /**
     * Keys of the notification user data passed in the intent extras
     */
    private static final String NOTIF_DATA_KEY = "userData";
    private static final String NOTIF_DATA_ID_KEY = "ID";
    private static final String NOTIF_DATA_FAMILY_KEY = "Family";
    private static final String NOTIF_DATA_QUEUED_TIMESTAMP_KEY = "QueuedTimestamp";

    private Runnable mPauseJavascriptTimersRunnable = null;
    /**
     * 1000 * 60 * 2 = 120000 ms. This is the wait between onPause and pausing WebView timers.
     */
    private static final long PAUSE_JAVASCRIPT_TIMERS_TIMER_DELAY = 1000 * 60 * 2;  // 2 minutes
    private boolean mJavascriptTimersArePaused = false;
    /**
     * The display callbacks of the interstitial, prestitial and more-games ads set this, and their
     * dismiss callbacks clear it. onResume also clears it. The delayed pause task reads it only
     * when it fires.
     */
    private boolean mIsAdDisplayed = false;  // want to pause only if ad is NOT displayed

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(pSavedInstanceState);
        Crittercism.sendAppLoadData();

        /*
         * Very important before doing anything else -- set the Android context!!!!
         */
        CXXContext.setAndroidContext(this);

        /*
         * save current time to game engine storage, for use when logging a session
         */
        StorageManager.setLong(SESSION_START_TIMESTAMP_KEY,
                -1, Globals.TimeUtilities.getCurrentSteadyTimeInMilliseconds());



        // Create the Google Api Client with access to Games
        if(WordTiltApplication.getInstance().getMarket() == WordTiltApplication.Market.GOOGLE_PLAY){
            // The helper is built only for the Google Play market, so mGameHelper stays null on
            // every other market and each later use checks for null.
            if(mGameHelper == null){
                mGameHelper = new GameHelper(this, GameHelper.CLIENT_GAMES);
                mGameHelper.enableDebugLog(false);
            }

            mGameHelper.setup(this);

            // avoid signing in on app launch
            mGameHelper.setConnectOnStart(false);
        }

        // A notification that launches the activity arrives here; one tapped while the activity
        // already exists arrives through onNewIntent.
        handleIntent(getIntent());
    }

    /*
     * For handling Notification intents while the app is backgrounded
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent intent="+intent);
        handleIntent(intent);
    }

    /**
     * Overridden empty, so the base class implementation does not run.
     */
    @Override
    protected void onLoadNativeLibraries() {
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView()
    {
        Cocos2dxGLSurfaceView glSurfaceView = super.onCreateView();
        // The arguments are red 5, green 6, blue 5, alpha 0, depth 16 and stencil 8 bits. That is
        // an RGB565 surface with no alpha channel.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Register the Activity for the GoogleAnalytics session
        WordTiltApplication.getInstance().getGoogleAnalyticsManager().getTracker().activityStart(this);
        // While a resolution is pending the helper is left alone. onStop unregisters under the
        // same condition, so keep the two checks matched.
        if(mGameHelper != null && !mGameHelper.isExpectingResolution()){
            // setup callback for getAPIClient because the getAPIClient is not null
            mGameHelper.getApiClient().registerConnectionCallbacks(mGooglePlayConnectionCallbacks);
            mGameHelper.getApiClient().registerConnectionFailedListener(mGooglePlayOnConnectionFailedListener);
            mGameHelper.onStart(this);
        }
    }

    /**
     * Returns null and adds nothing when the ads manager gives no view. Otherwise the banner is
     * wrapped in its own frame that is added to mFrameLayout.
     */
    public BannerView addBannerAdsLayout() {
        BannerView bannerView = MeldelixAdsManager.createBannerView(this,
                "MOB_WOT_BAN");
        if (bannerView != null) {
            final FrameLayout adFrameLayout = new FrameLayout(this);
            int bannerWidth = 0, bannerHeight = 0;
            // getDimension returns pixels as a float, and the cast truncates them.
            if (WordTiltApplication.getInstance().getDeviceInfoManager().isTablet()) {
                bannerWidth = (int) getResources().getDimension(R.dimen.zade_tablet_ad_width);
                bannerHeight = (int) getResources().getDimension(R.dimen.zade_tablet_ad_height);
            } else {
                bannerWidth = (int) getResources().getDimension(R.dimen.zade_ad_width);
                bannerHeight = (int) getResources().getDimension(R.dimen.zade_ad_height);
            }
        FrameLayout.LayoutParams adViewParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
            // The banner is centred horizontally and pinned to the bottom of the game view.
            adViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            adFrameLayout.addView(bannerView, adViewParams);
            bannerView.setDelegate(new BannerAdDelegate() {

                private long mBannerAppearedTimeMs = 0;

                @Override
                public float getVolumeForExpandedBannerAd(String slotName) {
                    return Cocos2dxHelper.getEffectsVolume();
                }

                @Override
                public void onClickedAd(String slotName) {
                }

                @Override
                public void onDisplayedAd(String slotName) {
                }

                @Override
                public void onFailedAd(String slotName) {
                }

                @Override
                public void onLoadedAd(String slotName) {
                    if (adFrameLayout != null) {
                        adFrameLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            mFrameLayout.addView(adFrameLayout);
        }
        return bannerView;
    }

    /**
     * Returns null when no ad can be created. Each call replaces mInterstitialAd and its delegate.
     */
    public InterstitialAd setupInterstitialAd() {
        mInterstitialAd = MeldelixAdsManager.createInterstitialAd(this,
                "MOB_WOT_I12");
        if (mInterstitialAd == null) {
            return mInterstitialAd;
        }

        mInterstitialAd.setDelegate(new InterstitialAdDelegate() {

            @Override
            public float getVolumeForAd(String adSlotName) {
                return Cocos2dxHelper.getEffectsVolume();
            }

            @Override
            public void onClickedAd(String slotName) {
            }

            @Override
            public void onDisplayedAd(String slotName) {
                // While this stays true, the delayed task in onPause skips pausing WebView timers.
                mIsAdDisplayed = true;
            }

            @Override
            public void onDismissedAd(String slotName, boolean creditGranted) {
                mIsAdDisplayed = false;
            }

            @Override
            public void onFailedToDisplayAd(String slotName) {
            }

            @Override
            public void onFailedToLoadAd(String slotName) {
            }

            @Override
            public void onLoadedAd(String slotName) {
            }

            @Override
            public void onSkippedAd(String slotName) {
            }

        });
        return mInterstitialAd;
    }

    /**
     * Unlike the interstitials, this ad shows itself as soon as it has loaded.
     */
    public PrestitialAd setupPrestitialAd() {
        mPrestitialAd = MeldelixAdsManager.createPrestitialAd(this, "MOB_WOT_PRE");
        if (mPrestitialAd == null) {
            return mPrestitialAd;
        }

        mPrestitialAd.setDelegate(new PrestitialAdDelegate() {

            @Override
            public float getVolumeForAd(String adSlotName) {
                return Cocos2dxHelper.getEffectsVolume();
            }

            @Override
            public void onDisplayedAd(String slotName) {
                mIsAdDisplayed = true;
            }

            @Override
            public void onDismissedAd(String slotName, boolean creditGranted) {
                mIsAdDisplayed = false;
            }

            @Override
            public void onFailedToDisplayAd(String slotName) {
            }

            @Override
            public void onFailedToLoadAd(String slotName) {
            }

            @Override
            public void onLoadedAd(String slotName) {
                // mPrestitialAd is read when the task runs, not when it is posted. A later setup
                // call that replaced or nulled the field changes what is shown.
                final class DisplayAdRunnable implements Runnable {
                    @Override
                    public void run() {
                        if (mPrestitialAd != null) {
                            mPrestitialAd.showIfAvailable();
                        }
                    }
                };
                // The current activity is null between onStop and the next onResume, and a
                // prestitial that loads then is not shown.
                WordTiltActivity activity = (WordTiltActivity) WordTiltApplication.getInstance().getCurrentActivity();
                if (activity != null) {
                    activity.runOnUiThread(new DisplayAdRunnable());
                }
            }

            @Override
            public void onSkippedAd(String slotName) {
            }

            @Override
            public void onSkippedAdLoad(String slotName) {
            }

        });
        return mPrestitialAd;
    }

    /**
     * Same handling as setupInterstitialAd, on a separate slot and field.
     */
    public InterstitialAd setupMoreGamesList() {
        mMoreGamesList = MeldelixAdsManager.createInterstitialAd(this,
                "MOB_WOT_I12_MGL");
        if (mMoreGamesList == null) {
            return mMoreGamesList;
        }

        mMoreGamesList.setDelegate(new InterstitialAdDelegate() {

            @Override
            public float getVolumeForAd(String adSlotName) {
                return Cocos2dxHelper.getEffectsVolume();
            }

            @Override
            public void onClickedAd(String slotName) {
            }

            @Override
            public void onDisplayedAd(String slotName) {
                mIsAdDisplayed = true;
            }

            @Override
            public void onDismissedAd(String slotName, boolean creditGranted) {
                mIsAdDisplayed = false;
            }

            @Override
            public void onFailedToDisplayAd(String slotName) {
            }

            @Override
            public void onFailedToLoadAd(String slotName) {
            }

            @Override
            public void onLoadedAd(String slotName) {
            }

            @Override
            public void onSkippedAd(String slotName) {
            }

        });
        return mMoreGamesList;
    }

    /**
     * True between onResume and onPause; the game asks from its own thread.
     */
    public static boolean isActive() {
        return sIsActive;
    }

    private static volatile boolean sIsActive = false;

    @Override
    protected void onResume() {
        //google analytics tracking
        Log.d(TAG, "onResume");
        super.onResume();
        sIsActive = true;
        // The Facebook app id comes from the native Globals bindings.
        AppEventsLogger.activateApp(this, Globals.AppConstants.FB_APP_ID());
        WordTiltApplication.getInstance().getInstallTrackerManager().logSession(this);
        WordTiltApplication.getInstance().getGoogleAnalyticsManager().trackScreen("Game");
        AdColony.resume(this);
        // Read by the prestitial load callback to find a UI thread to show the ad on. onStop
        // clears it.
        WordTiltApplication.getInstance().setCurrentActivity(this);

        // Cancel runnable to pause js timers if we regain focus before 2 minutes passes
        if (mPauseJavascriptTimersRunnable != null) {
            ThreadUtils.cancelRunOnUiThreadDelayed(mPauseJavascriptTimersRunnable);
            mPauseJavascriptTimersRunnable = null;
        }

        // Cleared on every resume, so a flag set before leaving the activity cannot block the next
        // delayed pause.
        mIsAdDisplayed = false;

        // Resume javascript timers on any webviews
        if (mJavascriptTimersArePaused) {
            Log.d(TAG, "Resuming WebView timers");
            // WebView.resumeTimers acts on all WebViews in the process, so a throwaway instance is
            // enough.
            final WebView webview = new WebView(this);
            webview.resumeTimers();
            mJavascriptTimersArePaused = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sIsActive = false;
        // AdColony is paused even when the Facebook auth check below returns early.
        AdColony.pause();

        // Don't fire pause events if we are in this state because of FB login
        if (Globals.Auth.isAttemptingFBAuth()) {
            return;
        }

        // Cancel any old running interrupts (probably there are none but lets do this anyway)
        if (mPauseJavascriptTimersRunnable != null) {
            // Cancelling first keeps at most one pending pause task.
            ThreadUtils.cancelRunOnUiThreadDelayed(mPauseJavascriptTimersRunnable);
        }

        // Pause javascript timers on any webviews
        mPauseJavascriptTimersRunnable = new Runnable () {

            @Override
            public void run() {
                // Don't pause if we are showing a zade ad
                if (!mIsAdDisplayed) {
                    Log.d(TAG, "Pausing WebView timers");
                    // pauseTimers is global to the process, so this new WebView only serves to
                    // make the call.
                    final WebView webview = new WebView(WordTiltActivity.this);
                    webview.pauseTimers();
                    mJavascriptTimersArePaused = true;
                }
            }

        };
        // Fires 120000 ms after pausing unless onResume cancels it first.
        ThreadUtils.runOnUiThreadDelayed(mPauseJavascriptTimersRunnable,
                PAUSE_JAVASCRIPT_TIMERS_TIMER_DELAY);
    }

    @Override
    public void onStop () {
        // Remove the Activity for the GoogleAnalytics session
        WordTiltApplication.getInstance().getGoogleAnalyticsManager().getTracker().activityStop(this);

        // Cleared so that ad callbacks arriving while stopped do not post to this activity.
        WordTiltApplication.getInstance().setCurrentActivity(null);

        if(mGameHelper != null && !mGameHelper.isExpectingResolution()){
            // remove the callbacks registered on the API client in onStart
            mGameHelper.getApiClient().unregisterConnectionCallbacks(mGooglePlayConnectionCallbacks);
            mGameHelper.getApiClient().unregisterConnectionFailedListener(mGooglePlayOnConnectionFailedListener);
            mGameHelper.onStop();
        }

        super.onStop();
    }

	@Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
		/*
		 *Very important before doing anything else -- make the class
		 * extending from the application be the context and not activity
		 */
		CXXContext.setAndroidContext(WordTiltApplication.getInstance().getApplicationContext());
        super.onDestroy();
    }

    /**
     * Overrides Activity.onActivityResult so that the Twitter request code
     * (i.e. 63635) and the Google Play request codes are handled here; any
     * other result is passed on to MiSocial and the EconomyManager.
     *
     * @param requestCode -- same parameter as Activity.onActivityResult
     * @param resultCode -- same parameter as Activity.onActivityResult
     * @param data -- same parameter as Activity.onActivityResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 63635 returns here only when the Twitter handler completes. If it throws, the result
        // falls through to the handlers below.
        if (requestCode == TwitterManager.RC_TWITTER_AUTH) {
            try {
                WordTiltApplication.getInstance().getTwitterManager().onActivityResult(requestCode,
                        resultCode, data);
                return;
                // dependent plugins vastly differ so be safe and have a crash report for each plugin
            } catch (Exception e) {
                Log.e(TAG, "Crash for Twitter Auth "
                                + "WordTiltActivity.onActivityResult() RQC=" + requestCode
                                + " RTC=" + resultCode, e);
            }
        }
        // Pass activity result to the Game Helper object if playing on Google Play
        try {
            // 9001 and 99899 go to the Game Helper only. When mGameHelper is null, as on
            // non-Google Play markets, these codes reach MiSocial and the EconomyManager instead.
            if(requestCode == 9001 && mGameHelper != null){
                mGameHelper.onActivityResult(requestCode, resultCode, data);
                return;
            }else if (requestCode == 99899 && mGameHelper != null){
                mGameHelper.onActivityResult(requestCode, resultCode, data);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Crash for Google Play "
                    + "WordTiltActivity.onActivityResult() RQC=" + requestCode
                    + " RTC=" + resultCode, e);
        }
        // MiSocial and the EconomyManager both receive every remaining result; they do not exclude
        // each other. Each handler has its own try, so one failure does not skip the next.
        try {
            if (MiSocial.isInitialized()) {
                MiSocial.handleActivityResult(requestCode, resultCode, data);
            }
            // dependent plugins vastly differ so be safe and have a crash report for each plugin
        } catch (Exception e) {
            Log.e(TAG, "Crash for MiSocial "
                            + "WordTiltActivity.onActivityResult() RQC=" + requestCode
                            + " RTC=" + resultCode, e);
        }
        try {
            if (EconomyManager.getSharedManager().hasStarted()) {
                EconomyManager.getSharedManager().handleActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Log.e(TAG, "Crash for EconomyManager "
                    + "WordTiltActivity.onActivityResult() RQC=" + requestCode
                    + " RTC=" + resultCode, e);
        }
    }

    /**
     * This allows for handling a notification intent while the app is already
     * running. This is needed for when a user click a local/push notification
     * when the app is already running in background.
     *
     * @param intent -- the intent option from onCreate or onNewIntent
     */
    private void handleIntent(Intent intent) {
        // Only intents with the app's NOTIFICATION action are handled; everything else is ignored.
        if (intent != null && "com.meldelix.wordsontour.NOTIFICATION".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The userData extra may be absent. A null or malformed string fails to parse and
                // is only logged in the catch below.
                final String s = extras.getString(NOTIF_DATA_KEY);
                ThreadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            JSONObject userData = new JSONObject(s);
                            // An "et" key selects the push path. If its value is not an int,
                            // getInt throws and the click is only logged.
                            if(userData.has("et")) {
                                // react to a push notification carrying an event type
                                int eventType = userData.getInt("et");
                                Log.i(TAG, "user clicked on push notif eventType="+eventType);
                                Globals.NotificationManager.onPushNotificationClicked(
                                        eventType);
                            } else {
                                // react to a notification identified by id and family
                                String id = userData.optString(NOTIF_DATA_ID_KEY);
                                String family = userData.optString(NOTIF_DATA_FAMILY_KEY);
                                long queuedTimestamp = userData.optLong(NOTIF_DATA_QUEUED_TIMESTAMP_KEY);
                                Log.i(TAG, "user clicked on notif id="+id+", family="+family+
                                        ", queuedTimestamp="+queuedTimestamp);
                                Globals.NotificationManager.onNotificationClicked(id, family,
                                        Long.toString(queuedTimestamp));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Could not parse userData from intent extras", e);
                        }
                    }

                });
            }
        }
    }

    /**
     * Suspension, connection, failure and the sign-in results below all make the same call, so the
     * achievement service gets no details about which outcome happened.
     */
    private GoogleApiClient.ConnectionCallbacks mGooglePlayConnectionCallbacks =
            new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnectionSuspended(int cause) {
            // the API client connection was suspended,
            // try to reauthenticate achievements service
            Globals.AchievementService.tryAchievementAuthenticationStatusHasChanged();
        }
        @Override
        public void onConnected(Bundle connectionHint) {
            // Google Play's account connection has succeeded,
            // authenticate with Achievements Service
            Globals.AchievementService.tryAchievementAuthenticationStatusHasChanged();
        }
    };

    private GoogleApiClient.OnConnectionFailedListener mGooglePlayOnConnectionFailedListener =
            new GoogleApiClient.OnConnectionFailedListener () {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // failed to verify Google Play's account, report failure to Achievements Service
            Globals.AchievementService.tryAchievementAuthenticationStatusHasChanged();
        }
    };

    public GoogleApiClient getGoogleApiClient() {
        // Null on markets where no Game Helper is created.
        return (mGameHelper != null) ? mGameHelper.getApiClient() : null;
    }


    @SuppressWarnings("unused")
    public GameHelper getGameHelper() {
        return mGameHelper;
    }

    private GameHelper mGameHelper;

    @Override
    public void onSignInFailed(GameHelper.SignInFailureReason result) {
        // A null reason is treated as the user declining sign-in.
        if (result != null) {
            String errorString = GameHelperUtils.errorCodeToString(result.getServiceErrorCode());
            Log.d(TAG, String.format("Google Play failed to sign in. (%s)", errorString));
        } else {
            Log.d(TAG, "Google Play did not sign in. (Manual deny)");
        }

        // report sign in failed, to this, to Achievement Service
        Globals.AchievementService.tryAchievementAuthenticationStatusHasChanged();
    }

    @Override
    public void onSignInSucceeded() {
        // Sign-in succeeded
        Log.d(TAG, "Google Play's sign in great succeeded.");

        // report sign in succeeded, to this, to Achievement Service
        Globals.AchievementService.tryAchievementAuthenticationStatusHasChanged();
    }
}
