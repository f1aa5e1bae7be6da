/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: the
 * members the app calls, over the device's Google accounts (AccountManager, type "com.google").
 */
package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import java.util.UUID;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final PeopleApi PeopleApi = new PeopleApi();
    public static final AccountApi AccountApi = new AccountApi();

    public static final class PeopleApi {
        /** The signed-in account's person, whose id is made from the account name; null when not connected. */
        public Person getCurrentPerson(GoogleApiClient client) {
            Account account = client.getAccount();
            // The id here is a name-based UUID of the account name. Google Play services gives the
            // account's Google+ profile id instead.
            return account == null ? null : new Person(UUID.nameUUIDFromBytes(account.name.getBytes()).toString());
        }
    }

    public static final class AccountApi {
        public String getAccountName(GoogleApiClient client) {
            Account account = client.getAccount();
            return account == null ? null : account.name;
        }
    }
}
