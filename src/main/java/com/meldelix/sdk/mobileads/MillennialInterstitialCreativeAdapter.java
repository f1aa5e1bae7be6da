/*
 * Wraps a Millennial Media interstitial, reached through MillennialProxy, in the SDK's creative
 * adapter flow. loadAd sets up the proxy with the request parameters and the content id, then
 * either reports a cached ad at once or fetches one. The proxy calls back into this adapter's
 * listener methods, which pass load, display, close and failure events to the delegate and send
 * clicks to the report service. The inherited mIsPresenting flag is set by showDirectAd and
 * cleared on close or failure, and it decides whether a request failure counts as a display
 * failure or a load failure.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.zap.model.LineItem;

class MillennialInterstitialCreativeAdapter extends BaseMillennialCreativeAdapter implements MillennialProxy.MillennialRequestListener {

    private static final String LOG_TAG = MillennialInterstitialCreativeAdapter.class.getSimpleName();

    private MillennialProxy.MillennialInterstitialProxy mInterstitial;

    MillennialInterstitialCreativeAdapter(String appId, LineItem lineItem, AdTargetingParameters params,
            CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfig) {
        super(appId, lineItem, params, delegate, reportService, adConfig);
    }

    @Override
    public void loadAd(Activity activity) {
        super.loadAd(activity);

        // Each load replaces the proxy held in mInterstitial, and the listener is attached before
        // fetch so its callbacks reach this adapter.
        mInterstitial = new MillennialProxy.MillennialInterstitialProxy(activity);
        mInterstitial.setListener(this);
        mInterstitial.setMMRequest(getRequestParams());
        mInterstitial.setApid(mContent.getVic());

        if (mInterstitial.isAdAvailable()) {
            // Interstitial ad is already available.
            mDelegate.onLoadedAd(this);
        } else {
            // No interstitial ad is available so request one.
            mInterstitial.fetch();
        }
    }

    @Override
    public boolean isDirect() {
        // Returning true sends presentation through showDirectAd instead of showAd with a
        // container.
        return true;
    }

    @Override
    public void showDirectAd() {
        // Set before display so that a requestFailed arriving while presenting is reported as a
        // display failure.
        mIsPresenting = true;
        // Marks when display was requested; mShowTime, set when the overlay launches, marks when
        // it actually appeared.
        mBeginShowTime = System.currentTimeMillis();
        mInterstitial.display();
    }

    @Override
    public void showAd(final AdContainer container) {
    }

    /**
     * Millennial Media Proxy listeners.
     */
    @Override
    public void requestCompleted(MillennialProxy.MillennialAdProxy ad) {
        if(AdLog.isEnabled())
            AdLog.d(LOG_TAG, "requestCompleted");

        // Ends in the same delegate call as the cached branch of loadAd.
        mDelegate.onLoadedAd(this);
    }

    @Override
    public void requestFailed(MillennialProxy.MillennialAdProxy ad, Exception error) {
        if (AdLog.isEnabled())
            AdLog.e(LOG_TAG, "requestFailed", error);

        if (mIsPresenting) {
            mDelegate.onFailedToDisplayDirectAd(this);
            // Cleared after notifying, so a later failure is treated as a load failure.
            mIsPresenting = false;
        } else {
            mDelegate.onFailedToLoadAd(this, "Millenial: requestFailed, " + error.getMessage());
        }
    }

    @Override
    public void MMAdRequestIsCaching(MillennialProxy.MillennialAdProxy ad) {
        if (AdLog.isEnabled())
            AdLog.d(LOG_TAG, "MMAdRequestIsCaching");
    }

    @Override
    public void MMAdOverlayLaunched(MillennialProxy.MillennialAdProxy ad) {
        if (AdLog.isEnabled())
            AdLog.d(LOG_TAG, "MMAdOverlayLaunched");

        mShowTime = System.currentTimeMillis();
        mDelegate.onDisplayedDirectAd(this);
    }

    @Override
    public void MMAdOverlayClosed(MillennialProxy.MillennialAdProxy ad) {
        if (AdLog.isEnabled())
            AdLog.d(LOG_TAG, "MMAdOverlayClosed");

        mDelegate.onDirectAdClosed(this);
        mIsPresenting = false;
    }

    @Override
    public void onSingleTap(MillennialProxy.MillennialAdProxy ad) {
        if (AdLog.isEnabled())
            AdLog.d(LOG_TAG, "onSingleTap");

        // Clicks go to the report service rather than the delegate.
        mReportService.reportClick(mAd, null);
    }
}
