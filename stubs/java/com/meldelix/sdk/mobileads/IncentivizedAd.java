/*
 * Stand-in for the ad service's incentivized ad (part of the ad service stand-in, see
 * DefaultAdFactory): the app creates none.
 */
package com.meldelix.sdk.mobileads;

public class IncentivizedAd {
}
