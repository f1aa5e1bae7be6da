/*
 * Stand-in for the ad service's cross-promotion ticker (part of the ad service stand-in, see
 * DefaultAdFactory): the app creates none; it keeps its delegate.
 */
package com.meldelix.sdk.mobileads;

public class XPromoTicker {
    private XPromoTickerDelegate mDelegate;

    public void setDelegate(XPromoTickerDelegate delegate) {
        mDelegate = delegate;
    }
}
