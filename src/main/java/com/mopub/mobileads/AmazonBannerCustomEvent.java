/*
 * Adapts Amazon's banner SDK to MoPub's custom banner interface. loadBanner matches the requested
 * width and height to an Amazon size, applies the app key and test flag from the server extras,
 * builds a pixel-sized AdLayout and starts the request. The class is the AdLayout's listener, so
 * Amazon's callbacks reach the MoPub listener that loadBanner stored, and they rely on that call
 * having run first. onInvalidate detaches and destroys the view.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.mopub.common.util.Views;

import java.util.Map;

public class AmazonBannerCustomEvent extends CustomEventBanner implements AdListener {
    public static final String AD_NETWORK_ID_KEY = "network_id";
    public static final String TEST_MODE_KEY = "test_mode";

    private CustomEventBannerListener mBannerListener;
    private AdLayout mAmazonAdView;

    @Override
    protected void loadBanner(Context context,
                              CustomEventBannerListener customEventBannerListener,
                              Map<String, Object> localExtras,
                              Map<String, String> serverExtras) {
        AdConfiguration adConfiguration = AdConfiguration.extractFromMap(localExtras);
        int adWidth = adConfiguration.getWidth();
        int adHeight = adConfiguration.getHeight();
        AdSize adSize = calculateAdSize(adWidth, adHeight);

        // Stored before validation so that the failure path below can report through it.
        mBannerListener = customEventBannerListener;

        // AdLayout is built from an Activity in one of the supported sizes, and both server keys
        // are required; otherwise the load fails without creating a view.
        if (!(context instanceof Activity) || adSize == null
                || !serverExtras.containsKey(AD_NETWORK_ID_KEY)
                || !serverExtras.containsKey(TEST_MODE_KEY)) {
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        AdRegistration.setAppKey(serverExtras.get(AD_NETWORK_ID_KEY));
        // Test mode is on only when the value is exactly "1"; any other string turns it off.
        AdRegistration.enableTesting(serverExtras.get(TEST_MODE_KEY).equals("1"));

        mAmazonAdView = new AdLayout((Activity) context, adSize);
        mAmazonAdView.setListener(this);

        // Scale the new view's size with Mopub's values.
        float scale = context.getResources().getDisplayMetrics().density;
        // Width and height are scaled by screen density, e.g. 320x50 at density 2.0 gives 640x100
        // pixels; the int cast drops any fraction.
        mAmazonAdView.setLayoutParams(new FrameLayout.LayoutParams((int) (adWidth * scale),
                (int) (adHeight * scale)));

        mAmazonAdView.loadAd(new AdTargetingOptions());

        Log.d("MoPub", "Amazon banner ad requested");
    }

    @Override
    protected void onInvalidate() {
        // The view is null when loadBanner failed validation or never ran.
        if (mAmazonAdView != null) {
            // Clearing the listener first keeps late Amazon callbacks from reaching the MoPub
            // listener after invalidation.
            mAmazonAdView.setListener(null);
            Views.removeFromParent(mAmazonAdView);
            mAmazonAdView.destroy();
        }
    }

    @Override
    public void onAdCollapsed(Ad ad) {
        Log.d("MoPub", "Amazon banner ad collapsed.");
        mBannerListener.onBannerCollapsed();
    }

    @Override
    public void onAdDismissed(Ad ad) {
        // Unlike collapse, dismissal only logs and sends nothing to the MoPub listener.
        Log.d("MoPub", "Amazon banner ad collapsed.");
    }

    @Override
    public void onAdExpanded(Ad ad) {
        Log.d("MoPub", "Amazon banner ad expanded.");
        mBannerListener.onBannerExpanded();
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        Log.d("MoPub", String.format("Amazon banner ad failed to load because %s.",
                adError.getMessage()));
        // Every Amazon load error is reported as no fill, whatever its cause.
        mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        Log.d("MoPub", "Amazon banner ad loaded successfully. Showing ad...");
        // Passes the view built in loadBanner, which already has its scaled layout params.
        mBannerListener.onBannerLoaded(mAmazonAdView);
    }

    /**
     * Needs an exact match on both sides, e.g. 320x50 returns SIZE_320x50, while 320x100 matches
     * none and returns null, which makes loadBanner fail with a configuration error.
     */
    private AdSize calculateAdSize(final int adWidth, final int adHeight) {
        if (adWidth == AdSize.SIZE_320x50.getWidth()
                && adHeight == AdSize.SIZE_320x50.getHeight()) {
            return AdSize.SIZE_320x50;
        } else if (adWidth == AdSize.SIZE_300x250.getWidth()
                && adHeight == AdSize.SIZE_300x250.getHeight()) {
            return AdSize.SIZE_300x250;
        } else if (adWidth == AdSize.SIZE_728x90.getWidth()
                && adHeight == AdSize.SIZE_728x90.getHeight()) {
            return AdSize.SIZE_728x90;
        }

        return null;
    }
}
