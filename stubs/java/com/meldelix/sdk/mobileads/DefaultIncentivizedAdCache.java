/*
 * Stand-in for the ad service's incentivized ad cache (part of the ad service stand-in, see
 * DefaultAdFactory): it keeps the registered slots and logs a refresh under the tag "MeldelixAds";
 * the placeholder ads have no incentivized ads to cache.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DefaultIncentivizedAdCache {
    private final List<String> mAdSlots = new ArrayList<String>();

    public DefaultIncentivizedAdCache(AdRemoteService remoteService, IncentivizedCreditQueue creditQueue, AdConfiguration configuration) {
    }

    public void registerAdSlots(List<String> adSlots, boolean autoRefresh) {
        mAdSlots.addAll(adSlots);
    }

    public void refreshIncentivizedAdSlots() {
        Log.i(DefaultAdFactory.LOG_TAG, "refresh incentivized slots " + mAdSlots);
    }
}
