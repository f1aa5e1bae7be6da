/*
 * Stand-in for the ad service's delegate of XPromoTicker (see DefaultAdFactory).
 */
package com.meldelix.sdk.mobileads;

public interface XPromoTickerDelegate {
}
