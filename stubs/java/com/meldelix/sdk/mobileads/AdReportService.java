/*
 * Stand-in for the ad service's impression reporting (see DefaultAdReportService).
 */
package com.meldelix.sdk.mobileads;

public interface AdReportService {
}
