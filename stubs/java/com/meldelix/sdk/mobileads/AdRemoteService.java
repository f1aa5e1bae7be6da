/*
 * Stand-in for the ad service's ad engine API (see DefaultAdRemoteService).
 */
package com.meldelix.sdk.mobileads;

import java.util.Map;

public interface AdRemoteService {
    void setReportService(AdReportService reportService);
    void setAdEngineUrlOverride(String overrideUrl);
    void requestAd(String bundleClientID, String slotName, Map<String, AdTargetingValue> targeting);
}
