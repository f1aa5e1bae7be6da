/*
 * Presents a TrialPay offerwall as a creative. selectAdContent picks the line item's first
 * THIRDPARTY content, and both validateAd and loadAd require that content's VIC and third-party
 * user id (SID). loadAd builds the offerwall view from those values and the app id, with this
 * adapter as the view's delegate. The view reports back through onLoaded, which goes on to the
 * delegate, and onClosed, which requests a close. showAd puts the view in the container and hides
 * the close button, and onCloseAllowedChanged keeps it hidden, so closing is left to the
 * offerwall.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.trialpay.android.TrialPayOfferwallView;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.zap.model.AdContent;
import com.meldelix.sdk.zap.model.LineItem;

class TrialPayOfferwallCreativeAdapter extends BaseCreativeAdapter implements
        TrialPayOfferwallView.TrialPayOfferwallViewDelegate {

    private static final String LOG_TAG = TrialPayOfferwallCreativeAdapter.class.getSimpleName();
    
    private TrialPayOfferwallView mOfferwallView;
    
    /**
     * The app id comes from the constructor; mVIC and mSID are filled in on each loadAd.
     */
    private String mAppId;
    private String mVIC;
    private String mSID;
    
    TrialPayOfferwallCreativeAdapter (String appId, LineItem ad, CreativeAdapterDelegate delegate, 
            AdReportService reportService, AdConfiguration configuration) {
        super(ad, delegate, reportService, configuration);
        
        mAppId = appId;
    }
    
    // Select the appropriate creative content from the LineItem. 
    @Override
    protected AdContent selectAdContent () {
        // Returns the first THIRDPARTY content in list order, or null when there is none,
        // including when the list is empty.
        for (AdContent content : mAd.getAdContents()) {
            if (AdContent.ContentClass.THIRDPARTY.equals(content.getContentClass())) {
                return content;
            }
        }

        return null;
    }
    
    @Override
    public AdValidation validateAd () {
        AdValidation validation = super.validateAd();
        // The base validation runs first. The VIC is checked before the SID, so when both are
        // empty only the VIC message is set.
        if (validation.isValid()) {
            if (TextUtils.isEmpty(mContent.getVic())) {
                validation.errorMessage = "Trialpay VIC is empty";
            } else if (TextUtils.isEmpty(mContent.get3pUserId())) {
                validation.errorMessage = "Trialpay SID is empty";
            }
        }
        return validation;
    }
    
    @Override
    public void loadAd (Activity activityContext) {
        // Values are read again at load time, so this check does not rely on validateAd having
        // run.
        mVIC = mContent.getVic(); 
        mSID = mContent.get3pUserId();
        
        // An empty VIC or SID is reported to the delegate as a load failure, and no new view is
        // created.
        if (TextUtils.isEmpty(mVIC) || TextUtils.isEmpty(mSID)) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Could not parse payload for trialpay offerwall");
            }
            
            if (mDelegate != null) {
                mDelegate.onFailedToLoadAd(this, "empty vic or sid for trialpay");
            }
        } else {
            // Create a new offerwall view.
            mOfferwallView = new TrialPayOfferwallView("4.1.3", mVIC, mSID, 
                    mAppId, activityContext, this);
        }
    }
    
    @Override
    public void showAd (AdContainer container) {
        mContainer = container;
        
        // Draw the ad.
        container.showAd(mOfferwallView);
        
        // Hide the close button.
        container.hideCloseButton();
    }
    
    @Override
    public void onAdVisible () {
        
    }
    
    @Override
    public void onAdHidden () {
        
    }
    
    // Keep the close button hidden whenever close permission changes.
    @Override
    public void onCloseAllowedChanged() {
        // The container is null before showAd and after destroyAd.
        if (mContainer != null) {
            mContainer.hideCloseButton();
        }
    }
    
    @Override
    public void destroyAd () {
        // Both references are dropped before the shared cleanup in the base class.
        mOfferwallView = null;
        mContainer = null;
        super.destroyAd();
    }

    @Override
    public void onLoaded() {
        if (mDelegate != null) {
            mDelegate.onLoadedAd(this);
        }
    }

    @Override
    public void onClosed() {
        // Request the close.
        requestClose();
    }

    @Override
    public void doExplicitClick() {
        // Explicit clicks are only logged; no click is reported and the delegate is not called.
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Explicit click not supported by TrialPay creative adapters");
        }
    }
}
