/*
 * Holds the ids, access token and expiry of one signed-in player and converts them to and from a
 * map and JSON. getSessionMap builds the map, serialize turns it into JSON text, and the
 * JSONObject constructor reads the same keys back. A subclass that adds a key must therefore put
 * it in getSessionMap and read it in its own constructor, as AnonUserSession does.
 */
package com.meldelix.core.usersession;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * A signed-in player on one network. Its session map holds the keys MiSocial.setSessionMap reads,
 * and serialize() writes that map as JSON, from which the subclasses rebuild the session.
 */
public abstract class UserSession {
    public final String mZid;
    public final String mAppId;
    protected final String mUserId;
    protected String mAccessToken;
    protected long mExpires;

    protected UserSession(String zid, String appId, String userId, String accessToken, long expires) {
        mZid = zid;
        mAppId = appId;
        mUserId = userId;
        mAccessToken = accessToken;
        mExpires = expires;
    }

    protected UserSession(JSONObject serialized) {
        // A missing expires key reads as 0.
        this(string(serialized, "zid"), string(serialized, "app_id"), string(serialized, "user_id"),
                string(serialized, "access_token"), serialized.optLong("expires"));
    }

    /**
     * The string under the key, or null where serialize() wrote none.
     */
    protected static String string(JSONObject serialized, String key) {
        // isNull is true both for a missing key and for JSON null; optString alone would return an
        // empty string there instead of null.
        return serialized.isNull(key) ? null : serialized.optString(key);
    }

    /**
     * The JSON object that serialize() wrote; an unreadable text gives an empty one.
     */
    protected static JSONObject parse(String serialized) {
        try {
            return new JSONObject(serialized);
        } catch (JSONException e) {
            // Every field of a session built from it is then null, and expires is 0.
            return new JSONObject();
        }
    }

    public boolean shouldSaveSession() {
        return true;
    }

    public HashMap<String, Object> getSessionMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("zid", mZid);
        map.put("user_id", mUserId);
        map.put("access_token", mAccessToken);
        map.put("app_id", mAppId);
        map.put("expires", mExpires);
        return map;
    }

    public String serialize() {
        return new JSONObject(getSessionMap()).toString();
    }

    @Override
    public String toString() {
        return serialize();
    }
}
