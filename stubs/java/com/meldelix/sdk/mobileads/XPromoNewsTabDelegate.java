/*
 * Stand-in for the ad service's delegate of XPromoNewsTab (see DefaultAdFactory).
 */
package com.meldelix.sdk.mobileads;

public interface XPromoNewsTabDelegate {
}
