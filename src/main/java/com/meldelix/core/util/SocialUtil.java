/*
 * Names the supported networks and the callback for social requests; getSNID maps a name back to
 * its network.
 */
package com.meldelix.core.util;

/**
 * The social networks a player can sign in to, and the listener their requests answer.
 */
public class SocialUtil {
    public enum SNID {
        Facebook,
        GooglePlay,
        Anonymous,
        MeldelixWFN;

        /**
         * The network whose toString() is the given name, or null for an unknown name.
         */
        public static SNID getSNID(String name) {
            for (SNID snid : values()) {
                // The constant's name is compared exactly, so "GooglePlay" matches, while
                // "googleplay" and null both give null.
                if (snid.toString().equals(name)) {
                    return snid;
                }
            }
            return null;
        }
    }

    public interface SocialResponseListener<T> {
        void onRequestComplete(T result);

        void onError(int errorCode, String description);
    }
}
