/*
 * Stand-in for the ad service's configuration (see DefaultAdConfiguration).
 */
package com.meldelix.sdk.mobileads;

public interface AdConfiguration {
    void setRemoteService(AdRemoteService remoteService);
    void setReportService(AdReportService reportService);
}
