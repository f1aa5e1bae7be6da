/*
 * Wraps a MoPub full-screen interstitial as a creative adapter. loadAd creates a new
 * MoPubInterstitial for the content's VIC, sets keywords from the impression id and slot name, and
 * starts loading. The ad is not placed in a container: showAd does nothing, and showDirectAd shows
 * it full screen. MoPub's listener callbacks go to the delegate as loaded, shown, dismissed,
 * clicked or failed events. The mIsPresenting flag decides whether a failure counts as a load
 * failure or a display failure.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.zap.model.LineItem;

public class MoPubInterstitialCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubInterstitial.InterstitialAdListener {
    private static final String LOG_TAG = MoPubInterstitialCreativeAdapter.class.getSimpleName();

    private MoPubInterstitial mMoPubInterstitial;
    /**
     * Set by showDirectAd and cleared on dismissal or on a failure while presenting. It lets
     * onInterstitialFailed tell a display failure from a load failure.
     */
    private boolean mIsPresenting = false;
    
    MoPubInterstitialCreativeAdapter (String appId, LineItem ad, AdTargetingParameters localTargetingParams, CreativeAdapterDelegate delegate, 
            AdReportService reportService, AdConfiguration configuration) {
        super(appId, ad, localTargetingParams, delegate, reportService, configuration);
    }
    

    
    @Override
    public void loadAd (Activity activityContext) {
        // Destroys any earlier interstitial so that its callbacks stop reaching this listener
        // before it is replaced.
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
        }
        
        mMoPubInterstitial = new MoPubInterstitial(activityContext, mContent.getVic());
        mMoPubInterstitial.setInterstitialAdListener(this);
        mMoPubInterstitial.setKeywords(buildMoPubKeywordString(mAd.getImpressionId(), mAd.getAdSlotName()));
        mMoPubInterstitial.load();
    }
    
    @Override
    public void destroyAd () {
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
            // Null here makes later showDirectAd calls do nothing.
            mMoPubInterstitial = null;
        }
        
        super.destroyAd();
    }
    
    // -------------------------------------------------------------------------
    // Presentation methods.
    
    // Interstitials are shown through showDirectAd() instead.
    @Override
    public void showAd (AdContainer container) {
        
    }
    
    // Tells the creative adapter to show the ad full-screen immediately.
    @Override
    public void showDirectAd () {
        if (mMoPubInterstitial != null) {
            // The flag is set before show() so that a failure raised while showing is routed as a
            // display failure.
            mIsPresenting = true;
            mMoPubInterstitial.show();
        }
    }
    
    // -------------------------------------------------------------------------
    // MoPubInterstitial.InterstitialAdListener.
 
    @Override
    public void onInterstitialClicked (MoPubInterstitial interstitial) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "onInterstitialClicked");
        }        
        // If a click-handler is defined for the CreativeAdapter Requestor, launch
        // its handler.
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        
        // Report a click.
        mReportService.reportClick(mAd, null);  
    }

    @Override
    public void onInterstitialDismissed (MoPubInterstitial interstitial) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "onInterstitialDismissed");
        }
        mDelegate.onDirectAdClosed(this);
        // The flag is cleared after the delegate is told, so the next failure callback counts as a
        // load failure again.
        mIsPresenting = false;
    }

    @Override
    public void onInterstitialFailed (MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        if (AdLog.isEnabled()) {
            AdLog.e(LOG_TAG, "onInterstitialFailed, error code = " + errorCode);
        }
        
        // For example, a failure after showDirectAd calls onFailedToDisplayDirectAd and resets the
        // flag. A failure before any show calls onFailedToLoadAd, with the error code in the
        // message.
        if (mIsPresenting) {
            mDelegate.onFailedToDisplayDirectAd(this);
            mIsPresenting = false;
        } else {
            mDelegate.onFailedToLoadAd(this, "MoPub: onInterstitialFailed, error code = " + errorCode);
        }
    }
    
    @Override
    public void onInterstitialLoaded (MoPubInterstitial interstitial) {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "onInterstitialLoaded");
        }
        mDelegate.onLoadedAd(this);
    }

    @Override
    public void onInterstitialShown (MoPubInterstitial interstitial) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "onInterstitialShown");
        }
        // Display success is reported to the delegate here, once MoPub confirms the interstitial
        // is shown, not when show() is called.
        mDelegate.onDisplayedDirectAd(this);
    }
}
