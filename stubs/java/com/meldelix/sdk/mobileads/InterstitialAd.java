/*
 * Stand-in for the ad service's interstitial (part of the ad service stand-in, see
 * DefaultAdFactory and FullScreenAd): precache loads a placeholder and tells the delegate; show
 * displays it over the game, or tells the delegate it failed to display when none is loaded.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.util.Log;

public class InterstitialAd extends FullScreenAd {
    private InterstitialAdDelegate mDelegate;

    InterstitialAd(Activity activity, String slotName, DefaultAdFactory factory) {
        super(activity, slotName, factory);
    }

    public void setDelegate(InterstitialAdDelegate delegate) {
        mDelegate = delegate;
    }

    public void show() {
        if (!display()) {
            Log.i(DefaultAdFactory.LOG_TAG, mSlotName + " failed to display: nothing loaded");
            if (mDelegate != null) {
                mDelegate.onFailedToDisplayAd(mSlotName);
            }
        }
    }

    @Override
    void onLoaded() {
        if (mDelegate != null) {
            mDelegate.onLoadedAd(mSlotName);
        }
    }

    @Override
    void onDisplayed() {
        if (mDelegate != null) {
            mDelegate.onDisplayedAd(mSlotName);
        }
    }

    @Override
    void onDismissed() {
        if (mDelegate != null) {
            mDelegate.onDismissedAd(mSlotName, false);
        }
    }
}
