/*
 * Stand-in for the ad service's delegate of XPromoChiclets (see DefaultAdFactory).
 */
package com.meldelix.sdk.mobileads;

public interface XPromoChicletsDelegate {
}
