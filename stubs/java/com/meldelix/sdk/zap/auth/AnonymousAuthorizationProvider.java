/*
 * Stand-in for the ad service's anonymous sign-in (part of the ad service stand-in, see
 * com.meldelix.sdk.mobileads.DefaultAdFactory): what signs the ad requests in.
 */
package com.meldelix.sdk.zap.auth;

public interface AnonymousAuthorizationProvider {
}
