/*
 * Stores two JSON objects per network in one preferences file, under friends_ and requests_
 * followed by the network name. Each maps a friend's snuid to that friend's data or to a request
 * time. Every method reads the object, changes it and writes it back whole, under the instance
 * lock. Writes go through apply, whose changes the next read sees at once. One shared instance
 * exists per process.
 */
package com.meldelix.sdk.misocial;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What MiSocial keeps of the player's friends on each network, in the app's preferences: the
 * friends a friend list returned, and when each friend was last sent a request. Times are
 * milliseconds since 1970.
 */
public class Cache {
    private static final String PREFERENCES_FILE_NAME = "misocial_cache";
    private static final String FRIENDS_KEY = "friends_";
    private static final String REQUESTS_KEY = "requests_";

    private static Cache sCache;

    private final SharedPreferences mPrefs;

    private Cache(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public static synchronized Cache getSharedInstance(Context ctx) {
        if (sCache == null) {
            // The preferences of the first context are kept for the life of the process.
            sCache = new Cache(ctx.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        }
        return sCache;
    }

    /**
     * Keeps each friend's zid, name and data under its snuid; friends without one are skipped.
     */
    public synchronized void storeFriendData(SNID snid, ArrayList<Friend> friends) {
        // Entries for earlier friends stay and a friend already stored is replaced; putOpt leaves
        // out a null zid, name or data, and the reader turns those back into null.
        JSONObject stored = read(FRIENDS_KEY + snid);
        for (Friend friend : friends) {
            try {
                stored.put(friend.mSNUID, new JSONObject().putOpt("zid", friend.mZid)
                        .putOpt("name", friend.mName).putOpt("data", friend.mData));
            } catch (JSONException e) {
                // no snuid
            }
        }
        write(FRIENDS_KEY + snid, stored);
    }

    /**
     * Records now as the time the friends were sent a request.
     */
    public synchronized void storeRequestedFriends(SNID snid, ArrayList<Friend> friends) {
        JSONObject stored = read(REQUESTS_KEY + snid);
        // All friends in one call get the same timestamp, which replaces any earlier one.
        long now = System.currentTimeMillis();
        for (Friend friend : friends) {
            try {
                stored.put(friend.mSNUID, now);
            } catch (JSONException e) {
                // no snuid
            }
        }
        write(REQUESTS_KEY + snid, stored);
    }

    public ArrayList<Friend> recentRequestedFriendsForNetwork(SNID snid) {
        // Time 0 returns every friend ever recorded as requested.
        return recentRequestedFriendsForNetwork(snid, 0);
    }

    /**
     * The friends sent a request at or after the given time, with what is kept of them.
     */
    public synchronized ArrayList<Friend> recentRequestedFriendsForNetwork(SNID snid, long time) {
        JSONObject requests = read(REQUESTS_KEY + snid);
        JSONObject friends = read(FRIENDS_KEY + snid);
        ArrayList<Friend> result = new ArrayList<Friend>();
        for (Iterator<String> it = requests.keys(); it.hasNext(); ) {
            String snuid = it.next();
            // A missing or non-numeric time reads as 0. Example: requests at 1000 and 5000, asked
            // with time 3000, return only the second.
            if (requests.optLong(snuid) >= time) {
                JSONObject friend = friends.optJSONObject(snuid);
                // A friend with no stored data still appears, with only its snuid.
                result.add(friend == null ? new Friend(null, snuid) : new Friend(friend.optString("zid", null),
                        snuid, friend.optString("name", null), friend.optJSONObject("data")));
            }
        }
        return result;
    }

    /**
     * The time the friend was last sent a request, 0 if never.
     */
    public synchronized long lastRequestTimeForFriend(SNID snid, String friendSNUID) {
        return read(REQUESTS_KEY + snid).optLong(friendSNUID);
    }

    private JSONObject read(String key) {
        try {
            // A key never written defaults to an empty object, and unreadable text also gives one,
            // so callers never receive null.
            return new JSONObject(mPrefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void write(String key, JSONObject value) {
        SharedPreferencesCompat.apply(mPrefs.edit().putString(key, value.toString()));
    }
}
