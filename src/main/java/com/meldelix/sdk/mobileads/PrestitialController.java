package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.zap.model.LineItem;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Interstitial controller for prestitials. It always shows when asked but limits how often each ad
 * slot may load.
 */
public class PrestitialController extends InterstitialController implements PrestitialAd, SelectAdsListener {
    
    private static final String LOG_TAG = PrestitialController.class.getSimpleName();
    
    // Static map of the next allowed load time per ad slot
    private static Map<String, Date> mNextAllowedLoad = Collections
            .synchronizedMap(new HashMap<String, Date>());

    PrestitialAdDelegate mAdDelegate = null;
        
    public PrestitialController(Activity activityContext, PrestitialControllerParameters params) {
        super(activityContext, params);
    }
    
    @Override
    protected boolean shouldShowAd() {
        // Always show an ad; how often ads are loaded is limited in precache().
        return true;
    }
    
    @Override
    public void precache() {
        Date now = new Date();
        Date nextAllowed = mNextAllowedLoad.get(getAdSlotName());
        // A slot with no entry may load at once. Otherwise loading is allowed only strictly after
        // the stored time.
        if (nextAllowed == null || now.after(nextAllowed)) {
            super.precache();
        } else {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Prestitial load skipped.");
            }
            notifyDelegateSkippedLoad();
        }
    }

    // Shows the ad if one is loading or loaded; otherwise reports a skipped ad.
    // Only valid for Prestitial ads.
    @Override
    public void showIfAvailable() {
        // Only IDLE counts as nothing available. Any other load state, including one still
        // loading, goes to show(true).
        if (mLoadState == BaseInterstitialController.Interstitial.LoadState.IDLE) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "An attempt to show an ad was made, but no ad was loading or loaded");
            }
            
            notifyDelegateSkippedAd();
        } else {
            this.show(true);
        }
    }
    
    @Override
    void reset() {
        // Clear a pending display request while an ad is still loading.
        if (mLoadState == BaseInterstitialController.Interstitial.LoadState.LOADING_AD
                && mDisplayState == BaseInterstitialController.Interstitial.DisplayState.WAITING_FOR_AD) { 
            mDisplayState = BaseInterstitialController.Interstitial.DisplayState.IDLE;
            mAdCompleted = false;
        }
        super.reset();
    }
    
    // Cancel an ad session and release resources.
    @Override
    public void destroy() {
        super.destroy();

        // While the base class defers destruction, the delegate is kept so the notify methods can
        // still reach it.
        if(this.mDestroyDeferred){
            return;
        }
        // Release our reference to the delegate
        mAdDelegate = null;
    }
    
    @Override
    public float getVolumeForAd(){
        // Full volume (1.0) when no delegate is set.
        return mAdDelegate == null ? 1F: mAdDelegate.getVolumeForAd(getAdSlotName());
    }

    
    @Override
    protected AdValidation validateAdModel(LineItem ad) {
        // Interstitial line items are relabelled as Prestitial before the base validation sees
        // them.
        if (ad != null && LineItem.AdSlotType.Interstitial.equals(ad.getAdSlotType())) {
            // Prestitials should process interstitials from the API.
            ad.setAdSlotType(LineItem.AdSlotType.Prestitial);
        }
        return super.validateAdModel(ad);
    }
    
    // ---------------------------------------------------------------------
    // PrestitialAd.
    // All of the prestitial-specific methods, including managing PrestitialAdDelegate.
    
    // Use this with caution, as it will override the current delegate.
    @Override
    public void setDelegate(PrestitialAdDelegate delegate) {
        mAdDelegate = delegate;
    }
    
    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onLoadedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToLoadAd(getAdSlotName());
        } 
    }
    
    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDisplayedAd(getAdSlotName());
        }
        
        int prestitialLoadInterval = mAdResult.ad.getPrestitialLoadInterval();
        // Use our default if the line item does not have one.
        if (prestitialLoadInterval <= 0) {
            prestitialLoadInterval = getConfiguration().getDefaultPrestitialLoadIntervalSeconds();
        }
        // The timer starts at display time and is stored even when no delegate is set. Example: an
        // interval of 300 seconds shown at time T blocks loads until T + 300,000 ms.
        mNextAllowedLoad.put(getAdSlotName(), 
                new Date(System.currentTimeMillis() 
                        + (prestitialLoadInterval * 1000L)));
    }

    @Override
    void notifyDelegateFailedToDisplayAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToDisplayAd(getAdSlotName());
        } 
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
        }
    }

    @Override
    void notifyDelegateSkippedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onSkippedAd(getAdSlotName());
        }
    }
    
    // Called if precache() skipped the load operation.
    void notifyDelegateSkippedLoad() {
        if (mAdDelegate != null) {
            mAdDelegate.onSkippedAdLoad(getAdSlotName());
        }        
    }
}
