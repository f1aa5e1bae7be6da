/*
 * Stand-in for the ad service's anonymous sign-in (part of the ad service stand-in, see
 * com.meldelix.sdk.mobileads.DefaultAdFactory): one shared provider for the app id; no server
 * signs anyone in here.
 */
package com.meldelix.sdk.zap.auth;

public class ZapAnonymousAuthorization implements AnonymousAuthorizationProvider {
    private static ZapAnonymousAuthorization sSharedInstance;

    private final String mAppId;

    private ZapAnonymousAuthorization(String appId) {
        mAppId = appId;
    }

    public static synchronized ZapAnonymousAuthorization getSharedInstance(String appId) {
        if (sSharedInstance == null || !sSharedInstance.mAppId.equals(appId)) {
            sSharedInstance = new ZapAnonymousAuthorization(appId);
        }
        return sSharedInstance;
    }
}
