/*
 * Stand-in for the ad service (the maker's ad SDK and its ad engine), which can't be had here. It
 * keeps the global targeting and hands every ad request, with that targeting, to the remote
 * service, which logs it. The ads are placeholders: a banner loads a solid-coloured view, an
 * interstitial shows a solid-coloured screen with a Close button over the game. Everything is
 * logged with android.util.Log under the tag "MeldelixAds".
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultAdFactory implements AdFactory {
    static final String LOG_TAG = "MeldelixAds";

    public static class DefaultAdFactoryParameters {
        public AdConfiguration mConfiguration;
        public AdLocalStorage mLocalStorage;
        public AdRemoteService mRemoteService;
        public DefaultIncentivizedAdCache mIncentivizedAdCache;
        public IncentivizedCreditQueue mIncentivizedCreditQueue;
        public AdReportService mReportService;
        public UserAttributesManager mUserAttributesManager;
        public HandlerThread mHandlerThread;
    }

    private final DefaultAdFactoryParameters mParameters;
    private final String mBundleClientID;
    // The game sets targeting from its own thread while ads request on the UI thread.
    private final Map<String, AdTargetingValue> mGlobalTargeting =
            Collections.synchronizedMap(new LinkedHashMap<String, AdTargetingValue>());
    private AdsDelegate mAdsDelegate;
    private boolean mPaused = false;
    private MeldelixAdsManager.IncentivizedOptInValue mIncentivizedOptIn =
            MeldelixAdsManager.IncentivizedOptInValue.IncentivizedOptInUnset;

    public DefaultAdFactory(DefaultAdFactoryParameters parameters, String bundleClientID) {
        mParameters = parameters;
        mBundleClientID = bundleClientID;
    }

    /**
     * Hands an ad request for the slot, with the global targeting, to the remote service.
     */
    void requestAd(String slotName) {
        mParameters.mRemoteService.requestAd(mBundleClientID, slotName, mGlobalTargeting);
    }

    @Override
    public void start(Context context, AdsDelegate adsDelegate) {
        mAdsDelegate = adsDelegate;
        Log.i(LOG_TAG, "started for " + mBundleClientID);
    }

    @Override
    public void destroy() {
        Log.i(LOG_TAG, "destroyed");
    }

    @Override
    public void pause() {
        mPaused = true;
    }

    @Override
    public void resume() {
        mPaused = false;
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {
        mAdsDelegate = adsDelegate;
    }

    @Override
    public BannerView createBannerView(Activity context, String slotName) {
        return new BannerView(context, slotName, this);
    }

    @Override
    public PrestitialAd createPrestitialAd(Activity context, String slotName) {
        return new PrestitialAd(context, slotName, this);
    }

    @Override
    public InterstitialAd createInterstitialAd(Activity context, String slotName) {
        return new InterstitialAd(context, slotName, this);
    }

    @Override
    public IncentivizedAd createIncentivizedAd(Activity context, String slotName) {
        return new IncentivizedAd();
    }

    @Override
    public XPromoNewsTab createXPromoNewsTab(Activity context, String slotName) {
        return new XPromoNewsTab();
    }

    @Override
    public XPromoTicker createXPromoTicker(Activity context, String slotName) {
        return new XPromoTicker();
    }

    @Override
    public XPromoChiclets createXPromoChiclets(Activity context, String slotName) {
        return new XPromoChiclets();
    }

    @Override
    public IncentivizedCreditQueue getIncentivizedCreditQueue() {
        return mParameters.mIncentivizedCreditQueue;
    }

    @Override
    public DefaultIncentivizedAdCache getIncentivizedAdCache() {
        return mParameters.mIncentivizedAdCache;
    }

    @Override
    public void addGlobalContextParameter(String key, AdTargetingValue value) {
        mGlobalTargeting.put(key, value);
    }

    @Override
    public void removeGlobalContextParameter(String key) {
        mGlobalTargeting.remove(key);
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mGlobalTargeting.clear();
    }

    @Override
    public MeldelixAdsManager.IncentivizedOptInValue getIncentivizedOptIn() {
        return mIncentivizedOptIn;
    }

    @Override
    public void setIncentivizedOptIn(MeldelixAdsManager.IncentivizedOptInValue value) {
        mIncentivizedOptIn = value;
    }

    @Override
    public void setAdEngineUrlOverride(String overrideUrl) {
        mParameters.mRemoteService.setAdEngineUrlOverride(overrideUrl);
    }
}
