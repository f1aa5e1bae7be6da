/*
 * Stand-in for the ad service's incentivized credit queue (see DefaultIncentivizedCreditQueue).
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.zap.model.IncentivizedCredit;

public interface IncentivizedCreditQueue {
    void onCreditProcessed(IncentivizedCredit credit);
}
