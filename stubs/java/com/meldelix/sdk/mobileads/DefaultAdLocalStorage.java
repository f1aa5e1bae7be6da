/*
 * Stand-in for the ad service's storage (part of the ad service stand-in, see DefaultAdFactory):
 * the placeholder ads keep nothing on the device.
 */
package com.meldelix.sdk.mobileads;

public class DefaultAdLocalStorage implements AdLocalStorage {
}
