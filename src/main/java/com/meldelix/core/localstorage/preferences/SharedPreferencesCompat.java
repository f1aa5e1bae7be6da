/*
 * Calls apply on the editor, so its changes show in memory at once and reach the disk later.
 */
package com.meldelix.core.localstorage.preferences;

import android.content.SharedPreferences;

/**
 * Writes preferences without waiting for the disk.
 */
public class SharedPreferencesCompat {
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
