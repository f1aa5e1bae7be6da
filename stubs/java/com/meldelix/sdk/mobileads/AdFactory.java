/*
 * Stand-in for the ad service's factory (see DefaultAdFactory): what MeldelixAdsManager starts,
 * builds its ads with and hands the global targeting to.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

public interface AdFactory {
    void start(Context context, AdsDelegate adsDelegate);
    void destroy();
    void pause();
    void resume();
    boolean isPaused();
    void setAdsDelegate(AdsDelegate adsDelegate);
    BannerView createBannerView(Activity context, String slotName);
    PrestitialAd createPrestitialAd(Activity context, String slotName);
    InterstitialAd createInterstitialAd(Activity context, String slotName);
    IncentivizedAd createIncentivizedAd(Activity context, String slotName);
    XPromoNewsTab createXPromoNewsTab(Activity context, String slotName);
    XPromoTicker createXPromoTicker(Activity context, String slotName);
    XPromoChiclets createXPromoChiclets(Activity context, String slotName);
    IncentivizedCreditQueue getIncentivizedCreditQueue();
    DefaultIncentivizedAdCache getIncentivizedAdCache();
    void addGlobalContextParameter(String key, AdTargetingValue value);
    void removeGlobalContextParameter(String key);
    void removeAllGlobalContextParameters();
    MeldelixAdsManager.IncentivizedOptInValue getIncentivizedOptIn();
    void setIncentivizedOptIn(MeldelixAdsManager.IncentivizedOptInValue value);
    void setAdEngineUrlOverride(String overrideUrl);
}
