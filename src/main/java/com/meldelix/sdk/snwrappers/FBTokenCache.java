/*
 * Maps the Facebook SDK's token cache onto a preferences file: load copies every entry into a
 * Bundle, save writes the bundle's keys, and clear empties the file.
 */
package com.meldelix.sdk.snwrappers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.TokenCachingStrategy;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;

import java.util.Map;

/**
 * Keeps the Facebook session's token bundle in the preferences file of the given name. The
 * bundle's values are strings.
 */
public class FBTokenCache extends TokenCachingStrategy {
    private final SharedPreferences mPrefs;

    public FBTokenCache(Context ctx, String name) {
        mPrefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public Bundle load() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            // Every stored value must be a String, or this cast throws ClassCastException.
            bundle.putString(entry.getKey(), (String) entry.getValue());
        }
        return bundle;
    }

    @Override
    public void save(Bundle bundle) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // Keys absent from the bundle stay in the file, so save merges rather than replaces.
        for (String key : bundle.keySet()) {
            editor.putString(key, bundle.getString(key));
        }
        SharedPreferencesCompat.apply(editor);
    }

    @Override
    public void clear() {
        // This removes every key in the file, so the file must hold nothing but this cache.
        SharedPreferencesCompat.apply(mPrefs.edit().clear());
    }
}
