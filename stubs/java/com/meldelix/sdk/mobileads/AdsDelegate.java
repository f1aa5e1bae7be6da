/*
 * Stand-in for the ad service's app delegate (see DefaultAdFactory): it would hand the app the
 * credits of incentivized ads.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.zap.model.IncentivizedCredit;

public interface AdsDelegate {
    void processCredit(IncentivizedCredit credit);
}
