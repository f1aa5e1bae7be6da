/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: the
 * members the app calls, over the device's Google accounts (AccountManager, type "com.google").
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    /**
     * A token for the account and scope, made from both; an account not on the device is refused.
     * Blocks in the real service, so the main thread is refused too.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                // Never throws UserRecoverableAuthException, which the library throws when the
                // user must first grant consent for the scope.
                return "ya29." + UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes());
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
