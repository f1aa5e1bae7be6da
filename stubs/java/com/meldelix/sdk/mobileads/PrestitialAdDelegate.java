/*
 * Stand-in for the ad service's prestitial delegate (part of the ad service stand-in, see
 * DefaultAdFactory): what PrestitialAd tells the app.
 */
package com.meldelix.sdk.mobileads;

public interface PrestitialAdDelegate {
    float getVolumeForAd(String adSlotName);
    void onDisplayedAd(String slotName);
    void onDismissedAd(String slotName, boolean creditGranted);
    void onFailedToDisplayAd(String slotName);
    void onFailedToLoadAd(String slotName);
    void onLoadedAd(String slotName);
    void onSkippedAd(String slotName);
    void onSkippedAdLoad(String slotName);
}
