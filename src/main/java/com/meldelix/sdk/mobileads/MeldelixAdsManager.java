package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdsConstants;
import com.meldelix.sdk.zap.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.zap.model.IncentivizedCredit;

import java.util.ArrayList;
import java.util.List;

public final class MeldelixAdsManager {
    
    private static final String LOG_TAG = MeldelixAdsManager.class.getSimpleName();
    /**
     * Eager singleton. The private constructor keeps this the only instance, and all static entry
     * points act on it.
     */
    static final MeldelixAdsManager INSTANCE = new MeldelixAdsManager();
    
    /**
     * Three-state opt-in value. IncentivizedOptInUnset carries a null Boolean, so callers of
     * getBoolValue must handle null.
     */
    public enum IncentivizedOptInValue {
        IncentivizedOptIn(Boolean.TRUE),
        IncentivizedOptOut(Boolean.FALSE),
        IncentivizedOptInUnset(null);
        
        private Boolean mBoolValue;
        
        IncentivizedOptInValue(Boolean boolValue) {
            mBoolValue = boolValue;
        }
        
        public Boolean getBoolValue() {
            return mBoolValue;
        }
        
        /**
         * Inverse of getBoolValue: null maps to IncentivizedOptInUnset, true maps to
         * IncentivizedOptIn, and false maps to IncentivizedOptOut. Every constant round-trips
         * through its own Boolean.
         */
        static IncentivizedOptInValue getByBoolValue(Boolean boolValue) {
            return (boolValue == null ?
                    IncentivizedOptInUnset :
                    (boolValue.equals(Boolean.TRUE)? IncentivizedOptIn: IncentivizedOptOut)
            );
        }
    }
    
    /**
     * mFactory is null until start and again after stop. mStarted tracks exactly that window.
     */
    private boolean mStarted = false;
    /**
     * Stays empty until setAdEngineUrlOverride is called. It is only read when the default factory
     * is built.
     */
    private String mAdEngineUrlOverride = "";
    private AdFactory mFactory;
    
    private MeldelixAdsManager() {}
    
    public static void start(Context context, AnonymousAuthorizationProvider authProvider, String bundleClientID, int appClientID) {
        start(context, authProvider, bundleClientID, appClientID, null);
    }
     
    /**
     * Pauses the internal worker thread to avoid unnecessary
     * cpu usage while the application is in the background. 
     * This method should be called from the Activity.onPause() method.
     * 
     */
    public static void pause() {
        // Throws IllegalStateException if the manager has not been started.
        INSTANCE.assertStarted();
        INSTANCE.mFactory.pause();
        if(AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Meldelix Ads Manager is paused.");
        }
    }

    /**
     * Resume worker threads that have been paused to avoid 
     * unnecessary cpu usage while the application is in  the background.
     * This method should be called from the Activity.onResume() method.
     * 
     */
    public static void resume() {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.resume();
        if(AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Meldelix Ads Manager has resumed.");
        }
    }
    
    /**
     * Throws IllegalStateException before start instead of returning false.
     */
    public static boolean isPaused() {
        INSTANCE.assertStarted();
        return INSTANCE.mFactory.isPaused();
    }
    
    /**
     * Never throws. It is safe to call at any time to decide whether start is still needed.
     */
    public static boolean wasStarted() {
        return INSTANCE.mStarted;
    }

    
    public static void start(Context context, AnonymousAuthorizationProvider authProvider, String bundleClientID, int appClientID, AdsDelegate adsDelegate) {
        
        if( context == null ) {
            throw new NullPointerException("context == null");
        }
        
        // Only the first successful start has any effect. A second call, even with a different
        // auth provider, client IDs or delegate, is silently ignored. The context null check above
        // still runs every time.
        if( INSTANCE.mStarted == false ) {
            
            // The main thread is recorded before any factory or service is built, so components
            // created below can already compare against it.
            ThreadChecker.MAIN_THREAD = Looper.getMainLooper().getThread();
            
            // The Millennial SDK version is only recorded when init reports success. Otherwise the
            // version constant is left untouched and start continues without it.
            if (MillennialProxy.MillennialSdkProxy.init(context.getApplicationContext())) {
                // record the Millennial SDK version
                ZMobileAdsConstants.setMillennialSdkVersion(MillennialProxy.MillennialSdkProxy.getSdkVersion());
            }
            
            AdFactory factory = createDefaultAdFactory(bundleClientID, appClientID, authProvider);
            INSTANCE.start(context, factory, adsDelegate);
        }
    }

    /**
     * This method may be used to set an AdsDelegate to receive
     * notifications of ad state changes. 
     * 
     * @param value The AdsDelegate.
     */
    public static void setAdsDelegate(AdsDelegate value) {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.setAdsDelegate(value);
    }
    
    /**
     * Creates a BannerView for the given slot.
     * 
     * @param context the App's current activity context for 
     *                rendering this Ad.
     * 
     * @param slotName the name of the slot configured for this Ad on the server.
     * 
     * @return a BannerView for the given slot.
     */
    public static BannerView createBannerView(Activity context, String slotName) {
        INSTANCE.assertStarted();
        // assertStarted runs first, so an unstarted manager reports IllegalStateException even
        // when the arguments are also null.
        if( context == null ) {
            throw new NullPointerException("activityContext == null");
        }
        
        if( slotName == null ) {
            throw new NullPointerException("slotName == null");
        }
        
        return INSTANCE.mFactory.createBannerView(context, slotName);
    }
    
    /**
     * Creates a Prestitial ad instance for the given slot.
     * 
     * @param context the App's current activity context for rendering
     *                this Ad.
     * 
     * @param slotName the name of the slot configured for this Ad on the server.
     * @return PrestitialAd instance configured for the given slot.
     */
    public static PrestitialAd createPrestitialAd(Activity context, String slotName) {
        
        INSTANCE.assertStarted();
        
        if( slotName == null ) {
            throw new NullPointerException("slotName == null");
        }
        
        return INSTANCE.mFactory.createPrestitialAd(context, slotName);
    }
    
    /**
     * Creates an Interstitial ad instance for the given slot.
     * 
     * @param context the App's current activity context for 
     *                rendering this Ad.
     * 
     * @param slotName The slot name configured on the Ad server.
     * @return an Interstitial instance configured for the given slot.
     */
    public static InterstitialAd createInterstitialAd(Activity context, String slotName) {
        
        INSTANCE.assertStarted();
        
        if( slotName == null ) {
            throw new NullPointerException("slotName == null");
        }
        
        return INSTANCE.mFactory.createInterstitialAd(context, slotName);
    }
    
    /**
     * Creates an Incentivized ad instance for the given slot.
     * 
     * @param context the App's current activity context for rendering
     *                this Ad.
     * 
     * @param slotName The slot name configured on the Ad server.
     * @return an Incentivized instance configured for the given slot.
     */
    public static IncentivizedAd createIncentivizedAd(Activity context, String slotName) {
        
        INSTANCE.assertStarted();
        
        if( slotName == null ) {
            throw new NullPointerException("slotName == null");
        }
        
        return INSTANCE.mFactory.createIncentivizedAd(context, slotName);
    }
    
    public static XPromoNewsTab createXPromoNewsTab(Activity context, String slotName, XPromoNewsTabDelegate delegate) {
        
        INSTANCE.assertStarted();
        
        if( slotName == null ) {
            throw new NullPointerException("slotName == null");
        }
        
        if( delegate == null ) {
            throw new NullPointerException("XPromoNewsTabDelegate == null");
        }
        
        // The delegate was checked for null above, so the controller always leaves here with a
        // non-null delegate.
        XPromoNewsTab controller = INSTANCE.mFactory.createXPromoNewsTab(context, slotName);
        controller.setDelegate(delegate);
        
        return controller;
    }
    
    public static XPromoTicker createXPromoTicker(Activity context, String slotName, XPromoTickerDelegate delegate) {
        
        INSTANCE.assertStarted();
        
        if( slotName == null ) {
            throw new NullPointerException("slotName == null");
        }
        
        if( delegate == null ) {
            throw new NullPointerException("XPromoTickerDelegate == null");
        }
        
        XPromoTicker controller = INSTANCE.mFactory.createXPromoTicker(context, slotName);
        controller.setDelegate(delegate);
        
        return controller;
    }
    
    public static XPromoChiclets createXPromoChiclets(Activity context, String slotName, XPromoChicletsDelegate delegate) {
        
        INSTANCE.assertStarted();
        
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }
        
        if (delegate == null) {
            throw new NullPointerException("XPromoChicletsDelegate == null");
        }
        
        XPromoChiclets controller = INSTANCE.mFactory.createXPromoChiclets(context, slotName);
        controller.setDelegate(delegate);

        return controller;
    }

    /**
     * Call this method once you have processed an incentivized credit.
     * The credit is passed on to the incentivized credit queue.
     * 
     * @param credit The processed IncentivizedCredit.
     * @see IncentivizedAd
     */
    public static void onProcessedCredit(IncentivizedCredit credit) {
        INSTANCE.assertStarted();
        
        if( credit == null ) {
            throw new NullPointerException("credit == null");
        }
        
        INSTANCE.mFactory.getIncentivizedCreditQueue().onCreditProcessed(credit);
    }
    
    /**
     * Call this method once you have processed an incentivized credit.
     * An IncentivizedCredit is built from the given values.
     * 
     * @param adSlot the name of the slot for this ad.
     * @param rewardClaim the reward claim.
     * @param rewardClaimSignature the signature of the reward claim.
     * @param args the provider payload.
     * @param signature the provider signature.
     */
    public static void onProcessedCredit(String adSlot, String rewardClaim, String rewardClaimSignature, String args, String signature) {
        // Only the credit object is checked for null. Its individual fields are passed through as
        // given.
        onProcessedCredit(new IncentivizedCredit(adSlot, rewardClaim, rewardClaimSignature, args, signature));
    }
    
    /**
     * Sets the app network user id for the ad request target parameters.
     * 
     * @param userId The app network user id to specify in the ad request
     *               targeting parameters. 
     */
    public static void setAppNetworkUserId(String userId) {
        
        // A null id removes the key instead of storing a null value. Both branches go through
        // assertStarted, so this throws before start. The other id and token setters below follow
        // the same rule.
        if (userId != null) {
            addGlobalTargetingParameter(TargetingParameters.AppNetworkUserId, new AdTargetingValue(userId));
        }
        else {
            removeGlobalTargetingParameter(TargetingParameters.AppNetworkUserId);
        }
    }
    
    /**
     * Sets the live id for the ad request target parameters.
     * 
     * @param userId The live user id to specify in the ad request
     *               targeting parameters. 
     */
    public static void setZLiveId(String userId) {
        
        if (userId != null) {
            addGlobalTargetingParameter(TargetingParameters.ZLiveId, new AdTargetingValue(userId));
        }
        else {
            removeGlobalTargetingParameter(TargetingParameters.ZLiveId);
        }
    }
    
    /**
     * Sets the Facebook id for the ad request target parameters.
     * 
     * @param userId The facebook id to specify in the ad request
     *               targeting parameters. 
     */
    public static void setFacebookId(String userId) {
        
        if (userId != null) {
            addGlobalTargetingParameter(TargetingParameters.FacebookId, new AdTargetingValue(userId));
        }
        else {
            removeGlobalTargetingParameter(TargetingParameters.FacebookId);
        }
    }
    
    /**
     * Sets the gwf id for the ad request target parameters.
     * 
     * @param userId The gwf id to specify in the ad request
     *               targeting parameters. 
     */
    public static void setGwfId(String userId) {
        
        if (userId != null) {
            addGlobalTargetingParameter(TargetingParameters.GwfId, new AdTargetingValue(userId));
        }
        else {
            removeGlobalTargetingParameter(TargetingParameters.GwfId);
        }
    }
    
    /**
     * Sets the gwf token for the ad request target parameters.
     * 
     * @param token The gwf token to specify in the ad request
     *               targeting parameters. 
     */
    public static void setGwfToken(String token) {
        
        if (token != null) {
            addGlobalTargetingParameter(TargetingParameters.GwfToken, new AdTargetingValue(token));
        }
        else {
            removeGlobalTargetingParameter(TargetingParameters.GwfToken);
        }
    }
    
    /**
     * Sets the facebook token for the ad request target parameters.
     * 
     * @param token The facebook token to specify in the ad request
     *               targeting parameters. 
     */
    public static void setFacebookToken(String token) {
        
        if (token != null) {
            addGlobalTargetingParameter(TargetingParameters.FacebookToken, new AdTargetingValue(token));
        }
        else {
            removeGlobalTargetingParameter(TargetingParameters.FacebookToken);
        }
    }
    
    /**
     * Sets the zLive token for the ad request target parameters.
     * 
     * @param token The zLive token to specify in the ad request
     *               targeting parameters. 
     */
    public static void setZLiveToken(String token) {
        
        if (token != null) {
            addGlobalTargetingParameter(TargetingParameters.ZLiveToken, new AdTargetingValue(token));
        }
        else {
            removeGlobalTargetingParameter(TargetingParameters.ZLiveToken);
        }
    }
    
    /**
     * Adds a global targeting parameter that will be applied
     * to all ads created by the MeldelixAdsManager.
     * 
     * @param key the key for this targeting parameter.
     * @param value the value for this targeting parameter.
     */
    public static void addGlobalTargetingParameter(String key, AdTargetingValue value) {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.addGlobalContextParameter(key, value);
    }
    
    /**
     * Removes a global targeting parameter that will be applied
     * to all ads created by the MeldelixAdsManager. 
     * 
     * @param key the key for this targeting parameter.
     */
    public static void removeGlobalTargetingParameter(String key) {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.removeGlobalContextParameter(key);
    }
    
    /**
     * Removes all global targeting parameter that will be applied
     * to all ads created by the MeldelixAdsManager. 
     */
    public static void removeAllGlobalTargetingParameters() {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.removeAllGlobalContextParameters();
    }
    
    /**
     * Indicate the list of slots that are considered
     * incentivized by registering them with the
     * incentivized ad cache.
     * 
     * @param incentivizedAdSlotNames List of slots that
     *                                are considered
     *                                incentivized by the
     *                                app.
     * @param autoRefresh the auto refresh flag passed to the incentivized ad cache.
     */
    public static void registerIncentivizedAdSlotNames(List<String> incentivizedAdSlotNames, boolean autoRefresh) {
        INSTANCE.assertStarted();
        // Throws before start, because the incentivized ad cache only exists inside the started
        // factory.
        INSTANCE.mFactory.getIncentivizedAdCache().registerAdSlots(incentivizedAdSlotNames, autoRefresh);
    }
    
    /**
     * Requests that the SDK refresh all incentivized ad slots.
     */
    public static void refreshIncentivizedAdSlots() {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.getIncentivizedAdCache().refreshIncentivizedAdSlots();
    }
    
    /**
     * Retrieve status of your mobileads account
     * incentivized opt in value.
     *
     * View the enum {@link IncentivizedOptInValue}
     * to view available return values
     */
    public static IncentivizedOptInValue getIncentivizedOptIn() {
        INSTANCE.assertStarted();
        return INSTANCE.mFactory.getIncentivizedOptIn();
    }
    
    /**
     * Set your mobileads account incentivized to a specific opt
     * in value.
     */
    public static void setIncentivizedOptIn(IncentivizedOptInValue value) {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.setIncentivizedOptIn(value);
    }
    
    /**
     * Sets the reward enabled flag in the global targeting parameters.
     * 
     * @param rewardEnabled true to set the flag, false to remove it.
     */
    public static void setRewardEnabled(boolean rewardEnabled) {
        INSTANCE.assertStarted();
        // False removes the key rather than storing "false", so the parameter is either "true" or
        // absent.
        if (rewardEnabled) {
            addGlobalTargetingParameter(TargetingParameters.TargetingRewardEnabled, new AdTargetingValue("true"));
        }
        else {
            removeGlobalTargetingParameter(TargetingParameters.TargetingRewardEnabled);
        }
    }
    
    /**
     * Sets the optional features for an app
     * 
     * @param optionalFeatures A list of the optional features for the app.
     */
    public static void setOptionalFeatures(List<String> optionalFeatures) {
        
        // A null list removes the whole key. Any non-null list, even an empty one, is stored as
        // the value.
        if (optionalFeatures != null) {
            addGlobalTargetingParameter(TargetingParameters.TargetingOptionalFeatures, new AdTargetingValue(optionalFeatures));
        }
        else {
            removeGlobalTargetingParameter(TargetingParameters.TargetingOptionalFeatures);
        }
    }
    
    /**
     * Sets the ad engine url override.
     * @param overrideUrl ad engine url
     */
    public static void setAdEngineUrlOverride(String overrideUrl) {
        // This works without start. A value set before start is read by createDefaultAdFactory and
        // handed to the remote service. A value set after start is pushed to the live factory.
        // After stop, mFactory is null, so only the stored value changes.
        INSTANCE.mAdEngineUrlOverride = overrideUrl;
        
        if( INSTANCE.mFactory != null ) {
            INSTANCE.mFactory.setAdEngineUrlOverride(overrideUrl);
        }
    }

    private static AdFactory createDefaultAdFactory(String bundleClientID, int appClientID, AnonymousAuthorizationProvider authProvider) {
        
        // Building a second factory would be wasted work, since the instance start ignores any
        // factory once mStarted is true.
        if( INSTANCE.mStarted ) {
            throw new IllegalStateException("MeldelixAdsManager has already been started - cannot created default factory");
        }
        
        // handler thread for running periodic tasks
        HandlerThread periodicTaskHandlerThread = new HandlerThread("AdsPeriodicTasks");
        
        // storage
        AdLocalStorage adLocalStorage = new DefaultAdLocalStorage();
        
        // configuration
        AdConfiguration adConfiguration = new DefaultAdConfiguration(periodicTaskHandlerThread);
        
        // server apis (ad engine)
        AdRemoteService adRemoteService = new DefaultAdRemoteService(authProvider, adConfiguration, appClientID, INSTANCE.mAdEngineUrlOverride);
        
        // impression reporting service
        AdReportService adReportService = new DefaultAdReportService(adRemoteService, adLocalStorage, adConfiguration, periodicTaskHandlerThread);
        
        // user attributes mgr
        UserAttributesManager userAttributesManager = new DefaultUserAttributesManager(adRemoteService, periodicTaskHandlerThread, adConfiguration);
        
        // incentivized credits queue
        IncentivizedCreditQueue adCreditQueue = new DefaultIncentivizedCreditQueue(adReportService, adConfiguration);
        
        // cyclic dependency
        adRemoteService.setReportService(adReportService);
        
        // cyclic dependencies
        adConfiguration.setRemoteService(adRemoteService);
        adConfiguration.setReportService(adReportService);
        
        // The parameters are filled only after the cyclic links above are set. This way every
        // service in the factory is already fully wired.
        DefaultAdFactory.DefaultAdFactoryParameters parameters = new DefaultAdFactory.DefaultAdFactoryParameters();
        parameters.mConfiguration = adConfiguration;
        parameters.mLocalStorage = adLocalStorage;
        parameters.mRemoteService = adRemoteService;
        parameters.mIncentivizedAdCache = new DefaultIncentivizedAdCache(
                adRemoteService, adCreditQueue, adConfiguration
        );
        parameters.mIncentivizedCreditQueue = adCreditQueue;
        parameters.mReportService = adReportService;
        parameters.mUserAttributesManager = userAttributesManager;
        parameters.mHandlerThread = periodicTaskHandlerThread;
        
        
        // create the factory from the assembled services
        return new DefaultAdFactory(parameters, bundleClientID);
    }
    
    /**
     * Dotted keys used for the global targeting parameters. The prefix groups app client flags,
     * alternate user ids and alternate user tokens.
     */
    interface TargetingParameters {
        static final String Serialized = "serialized";
        static final String TargetingOptionalFeatures = "appClient.optionalFeatures";
        static final String TargetingRewardEnabled = "appClient.rewardEnabled";
        static final String AppNetworkUserId = "alternateUserId.appNetworkUserId";
        static final String FacebookId = "alternateUserId.facebookId";
        static final String FacebookToken = "alternateUserToken.facebookToken";
        static final String GwfId = "alternateUserId.gwfId";
        static final String GwfToken = "alternateUserToken.gwfToken";
        static final String ZLiveId = "alternateUserId.zLiveId";
        static final String ZLiveToken = "alternateUserToken.zliveToken";
    }
    
    AdFactory getAdFactory() {
        return mFactory;
    }
    
    /**
     * Installs and starts the given factory and then applies the default global targeting. The
     * public start always routes here with a default factory. Any call after the first successful
     * one does nothing until stop clears mStarted.
     */
    void start(Context context, AdFactory factory, AdsDelegate adsDelegate) {
        
        if( mStarted == false ) {
            
            // The factory is stored before it is started. If mFactory.start throws, mStarted stays
            // false, so a later start call can run again.
            mFactory = factory;
            mFactory.start(context, adsDelegate);
            
            // The flag must be set before the two calls below, because setRewardEnabled and
            // setOptionalFeatures go through assertStarted. Moving this line after them would make
            // every first start throw IllegalStateException.
            mStarted = true;
            
            setRewardEnabled(true);
            
            // Every start installs "sendRequest" as the default optional feature. A later
            // setOptionalFeatures(null) removes the whole key, including this default.
            List<String> optionalFeatures = new ArrayList<String>();
            optionalFeatures.add("sendRequest");
            setOptionalFeatures(optionalFeatures);
        }
    }
    
    /**
     * The flag is cleared first, so calls made after this fail assertStarted. mFactory is set to
     * null so that a later start builds and installs a fresh factory, and setAdEngineUrlOverride
     * no longer forwards to the destroyed one.
     */
    void stop(Context context) {
        mStarted = false;
        
        if( mFactory != null ) {
            mFactory.destroy();
        }
        mFactory = null;
    }
    
    /**
     * Guards every public operation that needs the factory. Before start or after stop it throws
     * IllegalStateException rather than hitting a null mFactory.
     */
    private void assertStarted() {
        
        if( INSTANCE.mStarted == false ) {
            throw new IllegalStateException("MeldelixAdsManager has not been started");
        }
    }
}
