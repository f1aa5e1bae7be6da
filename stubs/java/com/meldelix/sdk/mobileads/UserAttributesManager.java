/*
 * Stand-in for the ad service's user attributes (see DefaultUserAttributesManager).
 */
package com.meldelix.sdk.mobileads;

public interface UserAttributesManager {
}
