/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: the
 * members the app calls, over the device's Google accounts (AccountManager, type "com.google").
 */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
