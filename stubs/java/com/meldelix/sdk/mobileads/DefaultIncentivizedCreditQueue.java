/*
 * Stand-in for the ad service's incentivized credit queue (part of the ad service stand-in, see
 * DefaultAdFactory): the placeholder ads grant no credits; a processed credit is logged under the
 * tag "MeldelixAds".
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.meldelix.sdk.zap.model.IncentivizedCredit;

public class DefaultIncentivizedCreditQueue implements IncentivizedCreditQueue {
    public DefaultIncentivizedCreditQueue(AdReportService reportService, AdConfiguration configuration) {
    }

    @Override
    public void onCreditProcessed(IncentivizedCredit credit) {
        Log.i(DefaultAdFactory.LOG_TAG, "credit processed");
    }
}
