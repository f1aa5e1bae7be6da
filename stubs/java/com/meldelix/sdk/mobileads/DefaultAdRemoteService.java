/*
 * Stand-in for the ad service's ad engine API (part of the ad service stand-in, see
 * DefaultAdFactory): the ad engine can't be reached here, so each ad request is logged under the
 * tag "MeldelixAds" with its slot, app and targeting, and the ad is a placeholder.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.meldelix.sdk.zap.auth.AnonymousAuthorizationProvider;

import java.util.Map;

public class DefaultAdRemoteService implements AdRemoteService {
    private final int mAppClientID;
    private String mAdEngineUrl;
    private AdReportService mReportService;

    public DefaultAdRemoteService(AnonymousAuthorizationProvider authProvider, AdConfiguration configuration, int appClientID, String adEngineUrlOverride) {
        mAppClientID = appClientID;
        mAdEngineUrl = adEngineUrlOverride;
    }

    @Override
    public void setReportService(AdReportService reportService) {
        mReportService = reportService;
    }

    @Override
    public void setAdEngineUrlOverride(String overrideUrl) {
        mAdEngineUrl = overrideUrl;
    }

    @Override
    public void requestAd(String bundleClientID, String slotName, Map<String, AdTargetingValue> targeting) {
        String engine = (mAdEngineUrl == null || mAdEngineUrl.length() == 0) ? "default engine" : mAdEngineUrl;
        Log.i(DefaultAdFactory.LOG_TAG, "ad request " + slotName + " for " + bundleClientID + "/" + mAppClientID
                + " at " + engine + " targeting " + targeting);
    }
}
