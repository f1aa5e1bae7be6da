/*
 * Stand-in for the ad service's cross-promotion chiclets (part of the ad service stand-in, see
 * DefaultAdFactory): the app creates none; it keeps its delegate.
 */
package com.meldelix.sdk.mobileads;

public class XPromoChiclets {
    private XPromoChicletsDelegate mDelegate;

    public void setDelegate(XPromoChicletsDelegate delegate) {
        mDelegate = delegate;
    }
}
