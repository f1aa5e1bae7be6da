/*
 * Loads and shows a banner through the Millennial proxy, picking the largest of three fixed sizes
 * whose width fits the screen. The constructor chooses the size from the display width. loadAd
 * builds the proxy view with the request parameters, sets its apid from mContent.getVic() and
 * requests an ad. The proxy's listener callbacks then report load success, failure and taps to the
 * delegate and the report service. showAd uses the view created in loadAd, so loadAd must run
 * first.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.zap.model.LineItem;

/**
 * Millennial CreativeAdapter
 */
/*package*/ class MillennialBannerCreativeAdapter extends BaseMillennialCreativeAdapter implements MillennialProxy.MillennialRequestListener {
        private static final String LOG_TAG = MillennialBannerCreativeAdapter.class.getSimpleName();

        /**
         * The three sizes are in dp; canFit and showAd convert them to pixels using the display
         * density.
         */
        private static final int BANNER_AD_WIDTH = 320;
        private static final int BANNER_AD_HEIGHT = 50;

        private static final int MED_BANNER_WIDTH = 480;
        private static final int MED_BANNER_HEIGHT = 60;

        private static final int IAB_LEADERBOARD_WIDTH = 728;
        private static final int IAB_LEADERBOARD_HEIGHT = 90;

        private int mWidth;
        private int mHeight;
        private Context mContext;

        private MillennialProxy.MillennialAdViewProxy mBannerView;
    /*package*/ MillennialBannerCreativeAdapter(String apid, LineItem ad, AdTargetingParameters targetingParams,
                                                    CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration configuration,
                                                    Context context) {
            super(apid, ad, targetingParams, delegate, reportService, configuration);
            this.mContext = context;

            // We only want to show standard size ad type.
            this.mWidth = BANNER_AD_WIDTH;
            this.mHeight = BANNER_AD_HEIGHT;

            // Sizes are tried from largest to smallest, falling back to 320x50. Example: on a
            // screen 800 px wide at density 1.0, 728 dp needs 728 px, so 728x90 is chosen; at
            // density 2.0, 728 dp needs 1456 px and 480 dp needs 960 px, so 320x50 stays.
            if (canFit(IAB_LEADERBOARD_WIDTH)) {
                mWidth = IAB_LEADERBOARD_WIDTH;
                mHeight = IAB_LEADERBOARD_HEIGHT;
            } else if (canFit(MED_BANNER_WIDTH)) {
                mWidth = MED_BANNER_WIDTH;
                mHeight = MED_BANNER_HEIGHT;
            }
        }

        private boolean canFit(int width) {
                boolean fits = false;
                // Figure out if the screen is large enough for an ad
                int pixelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, mContext.getResources().getDisplayMetrics());
                DisplayMetrics display = mContext.getResources().getDisplayMetrics();
                if (display.widthPixels >= pixelWidth) {
                        fits = true;
                }

                return fits;
        }
        
        @Override
        public void loadAd(Activity activityContext) {
                // The base class does its loading first, and getRequestParams is used right after.
                super.loadAd(activityContext);

            mBannerView = new MillennialProxy.MillennialAdViewProxy(activityContext);
                mBannerView.setListener(this);
                mBannerView.setMMRequest(getRequestParams());
                mBannerView.setApid(mContent.getVic());
                mBannerView.setId(MillennialProxy.MillennialSdkProxy.getDefaultAdId());
                mBannerView.getAd();
        }

        @Override
        public void showAd(AdContainer adContainer) {
                mBeginShowTime = System.currentTimeMillis();
                mBannerView.setWidth(mWidth);
                mBannerView.setHeight(mHeight);
                // applyDimension converts dp to pixels, so despite their names these hold pixel
                // sizes for the layout params, while the proxy was given the dp values.
                int widthInDIPs = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                mWidth, mContext.getResources().getDisplayMetrics());
                int heightInDIPs = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                mHeight, mContext.getResources().getDisplayMetrics());

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthInDIPs, heightInDIPs);
                // Pins the banner to the top of the container and centres it horizontally.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mBannerView.setLayoutParams(layoutParams);

                adContainer.showAd(mBannerView.getView());
        }

        @Override
        public void requestCompleted(MillennialProxy.MillennialAdProxy ad) {
                if (AdLog.isEnabled()) {
                        AdLog.d(LOG_TAG, "requestCompleted");
                }
                mDelegate.onLoadedAd(this);
        }

        @Override
        public void requestFailed(MillennialProxy.MillennialAdProxy ad, Exception e) {
                if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "requestFailed", e);
                }
                mDelegate.onFailedToLoadAd(this, e.getMessage());
        }

        @Override
        public void MMAdRequestIsCaching(MillennialProxy.MillennialAdProxy ad) {
                if (AdLog.isEnabled()) {
                        AdLog.d(LOG_TAG, "MMAdRequestIsCaching");
                }
        }

        @Override
        public void MMAdOverlayLaunched(MillennialProxy.MillennialAdProxy ad) {
        }

        @Override
        public void MMAdOverlayClosed(MillennialProxy.MillennialAdProxy ad) {
        }

        @Override
        public void onSingleTap(MillennialProxy.MillennialAdProxy ad) {
                if (AdLog.isEnabled()) {
                        AdLog.d(LOG_TAG, "onSingleTap");
                }
                // A tap is reported as a click with a null URL; no delegate callback is made here.
                mReportService.reportClick(mAd, null);
        }
}
