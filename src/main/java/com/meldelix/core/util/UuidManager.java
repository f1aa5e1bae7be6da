/*
 * getUuid reads the stored id and, if there is none, stores a fresh random one, so every later
 * call returns the same value.
 */
package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random id for the install, made on first use and kept in preferences.
 */
public class UuidManager {
    private static final String PREFERENCES_FILE_NAME = "com.meldelix.core.uuid";
    private static final String KEY_UUID = "uuid";

    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously and the method is synchronized, so two first calls in
            // one process cannot store different ids.
            prefs.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
