/*
 * Stand-in for the ad service's configuration (part of the ad service stand-in, see
 * DefaultAdFactory): no configuration is fetched from the ad engine here; it keeps the services it
 * is linked with.
 */
package com.meldelix.sdk.mobileads;

import android.os.HandlerThread;

public class DefaultAdConfiguration implements AdConfiguration {
    private AdRemoteService mRemoteService;
    private AdReportService mReportService;

    public DefaultAdConfiguration(HandlerThread periodicTaskHandlerThread) {
    }

    @Override
    public void setRemoteService(AdRemoteService remoteService) {
        mRemoteService = remoteService;
    }

    @Override
    public void setReportService(AdReportService reportService) {
        mReportService = reportService;
    }
}
