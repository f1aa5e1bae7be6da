/*
 * Base for adapters that serve Millennial ads. It keeps the app id and local targeting parameters,
 * builds the parameter map sent with a Millennial request from the line item, layers Millennial
 * checks onto the base validation, and stamps the time loading begins. Visibility, hide and
 * explicit-click callbacks do nothing here.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.zap.model.LineItem;

public abstract class BaseMillennialCreativeAdapter extends BaseCreativeAdapter {
  private static final String LOG_TAG = BaseMillennialCreativeAdapter.class.getSimpleName();

  /**
   * Keys of the request parameters attached to Millennial ad requests.
   */
  protected interface RequestParamKeys {
    String AD_SLOT_NAME = "meldelix_adSlotName";
    String APP_ID = "meldelix_appId";
    String CLIENT_VERSION = "meldelix_clientVersion";
    String CREATIVE_ID = "meldelix_creativeId";
    String LINE_ITEM_ID = "meldelix_lineItemId";
    String REQUEST_ID = "meldelix_requestId";

  }


  final AdTargetingParameters mLocalTargetingParams;

  /**
   * Wall-clock milliseconds set by loadAd; stays zero until loadAd runs.
   */
  protected long mBeginLoadTime;
  protected long mBeginShowTime;
  protected long mShowTime;
  protected String mAppId;
  protected boolean mIsPresenting;

  BaseMillennialCreativeAdapter(String appId, LineItem ad, AdTargetingParameters localTargetingParams,
                                CreativeAdapterDelegate delegate,
                                AdReportService reportService, AdConfiguration configuration) {

    super(ad, delegate, reportService, configuration);
    mLocalTargetingParams = localTargetingParams;
    mIsPresenting = false;
    mAppId = appId;

  }

  /**
   * Each call builds a new map; numeric ids are sent as decimal strings, so creative id 42 becomes
   * "42".
   */
  protected MillennialProxy.MillennialRequestProxy getRequestParams() {
    MillennialProxy.MillennialRequestProxy requestParams = new MillennialProxy.MillennialRequestProxy();
    requestParams.put(RequestParamKeys.AD_SLOT_NAME, mAd.getAdSlotName());
    requestParams.put(RequestParamKeys.APP_ID, mAppId);
    // The client version is a fixed literal, not read from the configuration.
    requestParams.put(RequestParamKeys.CLIENT_VERSION, "4.1.3");
    requestParams.put(RequestParamKeys.CREATIVE_ID, Long.toString(mAd.getCreativeId()));
    requestParams.put(RequestParamKeys.LINE_ITEM_ID, Long.toString(mAd.getLineItemId()));
    requestParams.put(RequestParamKeys.REQUEST_ID, mAd.getRequestId());

    return requestParams;
  }

  // Common code ///////////////////////////////////////////////////////////////
  @Override
  public AdValidation validateAd() {
    AdValidation validation = super.validateAd();
    // Millennial checks run only when base validation passed, and the SDK check comes first, so a
    // missing SDK masks an empty vendor integration code.
    if (validation.isValid()) {
      if (!MillennialProxy.MillennialSdkProxy.hasMillennial()) {
        validation.errorMessage = "millennial sdk could not be found";
      } else if (TextUtils.isEmpty(mContent.getVic())) {
        validation.errorMessage = "millennial ad requires vendor integration code";
      }
    }

    return validation;
  }

  /**
   * Only records the start time; a subclass must do the actual loading.
   */
  @Override
  public void loadAd(Activity activityContext) {
    // Record the time we begin loading.
    mBeginLoadTime = System.currentTimeMillis();
  }

  @Override
  public void onAdVisible() {
    // Nothing to do here
  }

  @Override
  public void onAdHidden() {
    // Nothing to do here
  }

  @Override
  public void doExplicitClick() {
    // Nothing to do here
  }

}
