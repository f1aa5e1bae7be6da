/*
 * A Facebook session whose token and expiry can be replaced after creation; the string constructor
 * rebuilds it from serialize output.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.SocialUtil.SNID;

public class FacebookUserSession extends UserSession {
    public FacebookUserSession(String zid, String appId, String userId, String accessToken, long expires) {
        super(zid, appId, userId, accessToken, expires);
    }

    public FacebookUserSession(String serialized) {
        super(parse(serialized));
    }

    /**
     * Takes the token Facebook refreshed, and saves it with the session.
     */
    public synchronized void update(String accessToken, long expires) {
        mAccessToken = accessToken;
        mExpires = expires;
        // The fields are set before addSession, so it receives the session with the new token.
        UserSessionManager.getInitializedInstance().addSession(SNID.Facebook, this);
    }
}
