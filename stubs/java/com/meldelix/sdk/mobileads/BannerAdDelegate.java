/*
 * Stand-in for the ad service's banner delegate (part of the ad service stand-in, see
 * DefaultAdFactory): what BannerView tells the app.
 */
package com.meldelix.sdk.mobileads;

public interface BannerAdDelegate {
    float getVolumeForExpandedBannerAd(String slotName);
    void onClickedAd(String slotName);
    void onDisplayedAd(String slotName);
    void onFailedAd(String slotName);
    void onLoadedAd(String slotName);
}
