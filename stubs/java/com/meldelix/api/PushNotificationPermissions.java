/*
 * Stand-in for the push backend's permission list: which message types each game (by app id) is
 * subscribed to, kept in memory.
 */
package com.meldelix.api;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationPermissions {
    private final Map<String, Map<Integer, Boolean>> mGames = new HashMap<String, Map<Integer, Boolean>>();

    public synchronized Map<Integer, Boolean> getSubscribedMessageTypesForGame(String appId) {
        Map<Integer, Boolean> types = mGames.get(appId);
        return types == null ? new HashMap<Integer, Boolean>() : new HashMap<Integer, Boolean>(types);
    }

    public synchronized void setSubscribed(String appId, int messageType, boolean subscribed) {
        Map<Integer, Boolean> types = mGames.get(appId);
        if (types == null) {
            types = new HashMap<Integer, Boolean>();
            mGames.put(appId, types);
        }
        types.put(messageType, subscribed);
    }
}
