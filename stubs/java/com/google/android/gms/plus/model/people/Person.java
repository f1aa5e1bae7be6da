/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: the
 * members the app calls, over the device's Google accounts (AccountManager, type "com.google").
 */
package com.google.android.gms.plus.model.people;

public class Person {
    private final String mId;

    public Person(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
