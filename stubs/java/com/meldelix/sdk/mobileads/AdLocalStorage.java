/*
 * Stand-in for the ad service's storage (see DefaultAdLocalStorage).
 */
package com.meldelix.sdk.mobileads;

public interface AdLocalStorage {
}
