/*
 * A Google Play session; it adds nothing to UserSession and is rebuilt from serialize output.
 */
package com.meldelix.core.usersession;

public class GooglePlayUserSession extends UserSession {
    public GooglePlayUserSession(String zid, String appId, String userId, String accessToken, long expires) {
        super(zid, appId, userId, accessToken, expires);
    }

    public GooglePlayUserSession(String serialized) {
        super(parse(serialized));
    }
}
