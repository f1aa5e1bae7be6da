/*
 * Stand-in for the ad service's targeting value (part of the ad service stand-in, see
 * DefaultAdFactory): a string or a list of strings, written into the logged ad requests.
 */
package com.meldelix.sdk.mobileads;

import java.util.List;

public class AdTargetingValue {
    private final Object mValue;

    public AdTargetingValue(String value) {
        mValue = value;
    }

    public AdTargetingValue(List<String> values) {
        mValue = values;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
