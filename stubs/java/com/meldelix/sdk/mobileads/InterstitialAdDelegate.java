/*
 * Stand-in for the ad service's interstitial delegate (part of the ad service stand-in, see
 * DefaultAdFactory): what InterstitialAd tells the app.
 */
package com.meldelix.sdk.mobileads;

public interface InterstitialAdDelegate {
    float getVolumeForAd(String adSlotName);
    void onClickedAd(String slotName);
    void onDisplayedAd(String slotName);
    void onDismissedAd(String slotName, boolean creditGranted);
    void onFailedToDisplayAd(String slotName);
    void onFailedToLoadAd(String slotName);
    void onLoadedAd(String slotName);
    void onSkippedAd(String slotName);
}
