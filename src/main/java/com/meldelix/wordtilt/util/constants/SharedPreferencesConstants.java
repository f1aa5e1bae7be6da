/*
 * Name of the auth shared preferences file and the two keys stored in it.
 */
package com.meldelix.wordtilt.util.constants;

public interface SharedPreferencesConstants {
    String AUTH_PREFERENCES_FILENAME = "AuthSharedPreferences";

    String AUTH_ZID = "AuthSharedPreferencesZID";
    String AUTH_FBZID = "AuthSharedPreferencesFBZID";
}
