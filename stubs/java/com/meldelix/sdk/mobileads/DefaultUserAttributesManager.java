/*
 * Stand-in for the ad service's user attributes (part of the ad service stand-in, see
 * DefaultAdFactory): no ad engine keeps user attributes here.
 */
package com.meldelix.sdk.mobileads;

import android.os.HandlerThread;

public class DefaultUserAttributesManager implements UserAttributesManager {
    public DefaultUserAttributesManager(AdRemoteService remoteService, HandlerThread periodicTaskHandlerThread, AdConfiguration configuration) {
    }
}
