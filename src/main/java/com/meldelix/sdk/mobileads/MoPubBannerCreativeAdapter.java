/*
 * Shows a MoPub banner as a creative adapter. loadAd builds a new MoPubView and starts a load. The
 * MoPubView is keyed by the content's VIC as its ad unit id and carries keywords built from the
 * line item's impression id and slot name. MoPub then calls back into this object as its
 * BannerAdListener, and those callbacks are passed on to the delegate (loaded, failed, clicked)
 * and to the report service (clicks). The expected order is loadAd, then onBannerLoaded, then
 * showAd. destroyAd releases the view before the base class cleans up.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.zap.model.LineItem;

public class MoPubBannerCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubView.BannerAdListener {
    private static final String LOG_TAG = MoPubBannerCreativeAdapter.class.getSimpleName();
    
    /**
     * The one live banner view. Each loadAd replaces it and destroyAd sets it to null, so null
     * means nothing was loaded or it has been released.
     */
    private MoPubView mMoPubBannerView;   
    
    MoPubBannerCreativeAdapter (String appId, LineItem ad, AdTargetingParameters localTargetingParams, CreativeAdapterDelegate delegate, 
            AdReportService reportService, AdConfiguration configuration) {
        super(appId, ad, localTargetingParams, delegate, reportService, configuration);
    }

    @Override
    public void loadAd (Activity activityContext) {
        // Destroys any earlier view first, so a repeated loadAd does not leave an old view loading
        // and calling back into this listener.
        if (mMoPubBannerView != null) {
            mMoPubBannerView.destroy();
        }
        
        // Create MoPubView and pass our VIC as an adUnitId.
        mMoPubBannerView = new MoPubView(activityContext);
        // The listener is attached before loadAd so that no load callback is missed.
        mMoPubBannerView.setBannerAdListener(this);
        mMoPubBannerView.setAdUnitId(mContent.getVic()); 
        mMoPubBannerView.setKeywords(buildMoPubKeywordString(mAd.getImpressionId(), mAd.getAdSlotName())); 
        // With autorefresh off, the creative changes only through loadAd or onReusedAd.
        mMoPubBannerView.setAutorefreshEnabled(false);
        mMoPubBannerView.loadAd();
    }
    
    @Override
    public void destroyAd () {
        if (mMoPubBannerView != null) {
            mMoPubBannerView.destroy();
            mMoPubBannerView = null;
        }
        
        // Releases the MoPub view first, then runs the shared cleanup.
        super.destroyAd();
    }
    
    // -------------------------------------------------------------------------
    // Presentation methods.
    @Override
    public void showAd (AdContainer container) {
        mContainer = container;
        // If no view exists, the container is still stored but nothing is shown and onAdVisible is
        // not called.
        if (mMoPubBannerView != null) {
            // Show the ad!
            mContainer.showAd(mMoPubBannerView);
            onAdVisible();
        }
    }
    
    // -------------------------------------------------------------------------
    // Reporting support methods. 
    @Override
    public void onReusedAd(LineItem ad) {
        AdLog.i(LOG_TAG, "onReusedAd");
        if(mMoPubBannerView != null){
        // Reloads the same view with the ad unit id and keywords already set, instead of building
        // a new one.
        mMoPubBannerView.loadAd();
        }
    }
    
    // -------------------------------------------------------------------------
    // MoPubView.BannerAdListener.
    @Override
    public void onBannerClicked(MoPubView banner) {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "onBannerClicked");
        }        
        
        // If a click-handler is defined for the CreativeAdapter Requestor, launch
        // its handler.
        if (mDelegate != null) {
            // The delegate is optional; the click is reported below whether or not one is set.
            mDelegate.onClickedAd(this);
        }
        
        // Report a click.
        mReportService.reportClick(mAd, null);
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "onBannerCollapsed");
        }
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "onBannerExpanded");
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        if (AdLog.isEnabled()) {
            AdLog.e(LOG_TAG, "onBannerFailed, error code = " + errorCode);
        }
        if (mDelegate != null) {
            // The MoPub error code only reaches the log; the delegate gets the fixed reason
            // "onBannerFailed".
            mDelegate.onFailedToLoadAd(this, "onBannerFailed");
        }
    }
    
    @Override
    public void onBannerLoaded (MoPubView banner) {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "onBannerLoaded");
        }     
        mDelegate.onLoadedAd(this);
    }
}
