/*
 * Stand-in for the ad service's impression reporting (part of the ad service stand-in, see
 * DefaultAdFactory): no ad engine takes reports here; the placeholder ads log what they show.
 */
package com.meldelix.sdk.mobileads;

import android.os.HandlerThread;

public class DefaultAdReportService implements AdReportService {
    public DefaultAdReportService(AdRemoteService remoteService, AdLocalStorage localStorage, AdConfiguration configuration, HandlerThread periodicTaskHandlerThread) {
    }
}
