/*
 * Turns on internal MRAID features for every web view the base adapter builds, and can supply a
 * Facebook delegate so the creative can show request dialogs and report Facebook as supported.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.zap.model.LineItem;
import com.meldelix.sdk.zap.mraid.MRAIDWebView;

/**
 * Internal MRAID Creative Adapter
 */
public class MRAIDInternalCreativeAdapter extends MRAIDCreativeAdapter {

        /**
         * Stays null with the first constructor, so the base adapter treats Facebook as
         * unsupported.
         */
        private FacebookDelegate mFacebookDelegate = null;

        /*package*/ MRAIDInternalCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType,
                                                         CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration configuration) {
                super(ad, placementType, delegate, reportService, configuration);
        }

        /*package*/ MRAIDInternalCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType,
                                                         CreativeAdapterDelegate delegate, FacebookDelegate fbDelegate, AdReportService reportService, AdConfiguration configuration) {
                super(ad, placementType, delegate, reportService, configuration);
                mFacebookDelegate = fbDelegate;
        }

        @Override
        protected FacebookDelegate getFacebookDelegate() {
                return mFacebookDelegate;
        }

        @Override
        protected boolean supportsInternalFeatures() {
                return true;
        }
}
