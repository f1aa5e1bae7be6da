/*
 * Stand-in for the ad service's cross-promotion news tab (part of the ad service stand-in, see
 * DefaultAdFactory): the app creates none; it keeps its delegate.
 */
package com.meldelix.sdk.mobileads;

public class XPromoNewsTab {
    private XPromoNewsTabDelegate mDelegate;

    public void setDelegate(XPromoNewsTabDelegate delegate) {
        mDelegate = delegate;
    }
}
