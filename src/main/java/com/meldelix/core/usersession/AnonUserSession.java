/*
 * Adds the password to the base session, so serialize writes it and the string constructor reads
 * it back.
 */
package com.meldelix.core.usersession;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * An anonymous account, which signs in again with its password.
 */
public class AnonUserSession extends UserSession {
    private final String mPassword;

    public AnonUserSession(String zid, String appId, String userId, String password, String accessToken,
            String expires) {
        // expires arrives as text; a null or non-numeric value throws NumberFormatException here.
        super(zid, appId, userId, accessToken, Long.parseLong(expires));
        mPassword = password;
    }

    public AnonUserSession(String serialized) {
        this(parse(serialized));
    }

    private AnonUserSession(JSONObject serialized) {
        super(serialized);
        // A missing password key leaves it null.
        mPassword = string(serialized, "password");
    }

    @Override
    public HashMap<String, Object> getSessionMap() {
        HashMap<String, Object> map = super.getSessionMap();
        map.put("password", mPassword);
        return map;
    }
}
