/*
 * Keeps one process-wide map from social network ID to user session, mirrored in a private
 * SharedPreferences file. In that file each key is the ID's string form and each value is the
 * session's serialized text. getInstance creates the manager on its first call, and the
 * constructor rebuilds the map from the file before returning. Adding and deleting sessions are
 * synchronized and write the file before changing the map, while reads go straight to the
 * concurrent map.
 */
package com.meldelix.core.usersession;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class UserSessionManager {

    private static final String PERFERENCES_FILE_NAME = "sessions_pref";
    /**
     * Set only by getInstance, so getInitializedInstance returns null until getInstance has run
     * once.
     */
    private static UserSessionManager mUserSessionManager;

    private static final String TAG = UserSessionManager.class.getSimpleName();

    /**
     * A ConcurrentHashMap, so the unsynchronized getters can read it while add or delete is
     * running.
     */
    private final Map<SNID, UserSession> mSessions;
    private final SharedPreferences mPreferences;

    private UserSessionManager(SharedPreferences prefs) {
        mPreferences = prefs;
        mSessions = new ConcurrentHashMap<SNID, UserSession>();
        restore();
    }

    public static synchronized UserSessionManager getInstance(Context ctx) {
        if (mUserSessionManager == null) {
            mUserSessionManager = new UserSessionManager(ctx.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        }
        return mUserSessionManager;
    }

    public Collection<UserSession> sessions() {
        // Returns the map's live values view, which reflects later adds and removals; iterating it
        // is weakly consistent rather than a snapshot.
        return mSessions.values();
    }

    public static UserSessionManager getInitializedInstance() {
        return mUserSessionManager;
    }

    public synchronized boolean addSession(SNID snid, UserSession config) {
        boolean res = true;
        // When the session should not be saved, res stays true. Any entry that an earlier save
        // left in the file for this ID is untouched, so restore brings that entry back on the next
        // start.
        if (config.shouldSaveSession()) {
            res = save(snid, config);
        }

        // In any case, keep the session in memory
        mSessions.put(snid, config);
        return res;
    }

    public synchronized boolean deleteSession(SNID socialNetworkID) {
        // Returns the commit result even when no session existed for the ID, and the in-memory
        // entry is removed either way.
        boolean res = delete(socialNetworkID);
        mSessions.remove(socialNetworkID);
        return res;
    }

    public UserSession getSession(SNID socialNetworkID) {
        return mSessions.get(socialNetworkID);
    }

    public boolean hasSession(SNID socialNetworkID) {
        return mSessions.get(socialNetworkID) != null;
    }

    private boolean save(SNID socialNetworkID, UserSession config) {
        SharedPreferences.Editor prefEditor = mPreferences.edit();
        prefEditor.putString(socialNetworkID.toString(), config.serialize());
        return prefEditor.commit();
    }

    private boolean delete(SNID socialNetworkID) {
        SharedPreferences.Editor prefEditor = mPreferences.edit();
        prefEditor.remove(socialNetworkID.toString());
        return prefEditor.commit();
    }

    private void restore() {
        Map<String, ?> prefMap = mPreferences.getAll();
        Set<? extends Map.Entry<String, ?>> entries = prefMap.entrySet();
        for (Map.Entry<String, ?> entry : entries) {
            String key = entry.getKey();
            SNID snid = SNID.getSNID(key);
            if (snid == null) {
                Log.e(TAG, "Bad key found: " + key);
                continue;
            }

            UserSession session = null;
            // The cast assumes each stored value is a String, as save writes it; a value of any
            // other type would throw ClassCastException.
            String value = (String) entry.getValue();
            switch (snid) {
                case Facebook:
                    session = new FacebookUserSession(value);
                    break;
                case Anonymous:
                    session = new AnonUserSession(value);
                    break;
                case MeldelixWFN:
                    session = new MeldelixWFNSession(value);
                    break;
                case GooglePlay:
                    session = new GooglePlayUserSession(value);
                    break;
                // IDs with no session class listed here are logged and left out of the map.
                default:
                    Log.e(TAG, "Couldn't restore session from disk for snid: " + key);
                    break;
            }

            if (session != null) {
                mSessions.put(snid, session);
            }
        }
    }

    @SuppressWarnings("unused")
    private static String getSessionNative(Context ctx, SNID socialNetworkID) {
        // Throws NullPointerException if no session exists for the ID, because getSession then
        // returns null.
        return UserSessionManager.getInstance(ctx).getSession(socialNetworkID).toString();
    }
}
