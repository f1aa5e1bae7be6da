/*
 * Stand-in for the ad service's prestitial (part of the ad service stand-in, see DefaultAdFactory
 * and FullScreenAd): precache loads a placeholder and tells the delegate; showIfAvailable
 * displays it over the game when one is loaded.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

public class PrestitialAd extends FullScreenAd {
    private PrestitialAdDelegate mDelegate;

    PrestitialAd(Activity activity, String slotName, DefaultAdFactory factory) {
        super(activity, slotName, factory);
    }

    public void setDelegate(PrestitialAdDelegate delegate) {
        mDelegate = delegate;
    }

    public void showIfAvailable() {
        display();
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
