package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.zap.model.LineItem;

public abstract class BaseMoPubCreativeAdapter extends BaseCreativeAdapter {
    private static final String LOG_TAG = BaseMoPubCreativeAdapter.class.getSimpleName();

    // Builds the MoPub keyword string carrying the impression id and slot name.
    static String buildMoPubKeywordString(String impressionId, String adSlotName) {
        // For example, ("abc", "slot1") gives
        // "z_impression_id:abc,z_slot_name:slot1,z_nexage:true". A null argument becomes the text
        // "null".
        return String.format(
                "z_impression_id:%s,z_slot_name:%s,z_nexage:true",
                impressionId,
                adSlotName
        );
    }
    /**
     * appId and localTargetingParams are accepted but not kept here.
     */
    BaseMoPubCreativeAdapter(String appId, LineItem ad,
                             AdTargetingParameters localTargetingParams,
                             CreativeAdapterDelegate delegate,
                             AdReportService reportService,
                             AdConfiguration configuration) {

        super(ad, delegate, reportService, configuration);
    }

    // Common Interface methods //////////////////////////////////////////////////
    @Override
    public void onAdVisible() {
        // Nothing to do
    }

    @Override
    public void onAdHidden() {
        // Nothing to do
    }

    /**
     * This only logs, and only when logging is enabled.
     */
    @Override
    public void doExplicitClick() {
        // Nothing to do here. MoPub doesn't support this.
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Explicit click not supported by MoPub creative adapters");
        }
    }

    // MoPub interplay methods ///////////////////////////////////////////////////

    // Whether this ad can avoid being unloaded during an orientation change.
    @Override
    public boolean isSafeToRotate() {
        return true;
    }

    // Whether this ad's network is considered to have direct integration to Zap.
    @Override
    public boolean isDirect() {
        return true;
    }

    // Whether this ad can safely show once and then be cached and show a second time before
    // making more network requests.
    @Override
    public boolean isSafeToReuse() {
        return true;
    }

    @Override
    public AdValidation validateAd() {
        // The VIC holds the MoPub ad unit id. Its emptiness is checked only after the base
        // validation passed, so a base error message is never overwritten.
        AdValidation validation = super.validateAd();

        // First, validate the base class
        if (validation.isValid()) {
            // Second, check to make sure we have the VIC which will be mopub-ad-unit-id
            String unitId = mContent.getVic();
            if (validation.isValid()) {
                if (TextUtils.isEmpty(unitId)) {
                    validation.errorMessage = "mopub ad unit id is missing";
                }
            }
        }

        return validation;
    }
}
