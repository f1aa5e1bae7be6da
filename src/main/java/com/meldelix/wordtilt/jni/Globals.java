/*
 * Gathers the static native entry points the Java side calls into the game, grouped by subject in
 * nested holder classes: build constants, a steady clock, Facebook and player identity,
 * notification and network events, achievements, tracking and state. None has a Java body, so
 * calling any of them before the native library is loaded throws UnsatisfiedLinkError.
 */
package com.meldelix.wordtilt.jni;

/**
 * The game's bindings: each method is implemented by the native game (libcocos2dcpp).
 */
public final class Globals {
    /**
     * Holds only nested classes, so no instance is ever made.
     */
    private Globals() {
    }

    public static final class AppConstants {
        public static native String FB_APP_ID();

        public static native String Z_LIVE_APP_ID();

        public static native String TWITTER_CONSUMER_KEY();

        public static native String TWITTER_CONSUMER_SECRET();
    }

    public static final class TimeUtilities {
        public static native long getCurrentSteadyTimeInMilliseconds();
    }

    public static final class Auth {
        public static native boolean isAttemptingFBAuth();

        public static native boolean isFBAuthenticated();

        public static native String getCurrentUserFBID();

        public static native String getCurrentUserFBName();

        public static native String getCurrentUserAnonZID();

        public static native String getCurrentUserPlayerID();

        public static native String getFacebookAccessToken();
    }

    public static final class NotificationManager {
        /**
         * All three notification values, the timestamp included, cross as strings.
         */
        public static native void onNotificationClicked(String id, String family, String queuedTimestamp);

        public static native void onPushNotificationClicked(int eventType);
    }

    public static final class AchievementService {
        public static native void tryAchievementAuthenticationStatusHasChanged();
    }

    public static final class DeviceInfoManager {
        public static native String clientID();

        public static native void onNetworkConnectionEstablished();

        public static native void onNetworkConnectionClosed();
    }

    public static final class Track {
        public static native void logShareClick(String appName);

        /**
         * The eight strings are matched to the native parameters by position, so their order must
         * not change at any call site.
         */
        public static native void logCount(String counter, String kingdom, String phylum, String className,
                String family, String genus, String value, String milestone);
    }

    public static final class StateManager {
        public static native String getStateList();
    }
}
