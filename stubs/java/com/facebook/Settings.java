/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook;

public final class Settings {
    private static volatile String sAppVersion;

    public static void setAppVersion(String appVersion) {
        sAppVersion = appVersion;
    }

    static String getAppVersion() {
        return sAppVersion;
    }
}
