/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login to the graph. Opening it, or asking for more permissions, is granted at once with a
 * token made here; the token cache keeps the session, and the status callbacks are then called on
 * the main thread.
 */
public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static final String SAVED_SESSION_KEY = "com.facebook.Session.saved";
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private static Session sActiveSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        private String mApplicationId;
        private TokenCachingStrategy mTokenCache;

        /**
         * The context is ignored, so no application id is read from the manifest as the SDK does;
         * it stays null unless setApplicationId is called.
         */
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setTokenCachingStrategy(TokenCachingStrategy tokenCachingStrategy) {
            mTokenCache = tokenCachingStrategy;
            return this;
        }

        public Session build() {
            return new Session(mApplicationId, mTokenCache);
        }
    }

    public static class OpenRequest {
        private List<String> mPermissions = Collections.emptyList();
        private StatusCallback mCallback;

        /**
         * The activity is ignored, since no login screen is ever started from it.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(String... permissions) {
            mPermissions = Arrays.asList(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = permissions;
        }

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this(activity, Arrays.asList(permissions));
        }

        /**
         * The audience is ignored here; the SDK passes it on to the permission dialog.
         */
        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            return this;
        }
    }

    private final String mApplicationId;
    private final TokenCachingStrategy mTokenCache;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;
    private Date mExpirationDate;
    private final List<String> mPermissions = new ArrayList<String>();

    private Session(String applicationId, TokenCachingStrategy tokenCache) {
        mApplicationId = applicationId;
        mTokenCache = tokenCache;
    }

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    public static synchronized void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /** Writes the session into the bundle, for restoreSession. */
    public static void saveSession(Session session, Bundle bundle) {
        try {
            bundle.putString(SAVED_SESSION_KEY, new JSONObject()
                    .put("applicationId", session.mApplicationId)
                    .put("state", session.mState.name())
                    .put("token", session.mAccessToken)
                    .put("expires", session.mExpirationDate == null ? 0 : session.mExpirationDate.getTime())
                    .put("permissions", new JSONArray(session.mPermissions))
                    .toString());
        } catch (JSONException e) {
            // nothing is saved
        }
    }

    /** The session saveSession wrote into the bundle, or null when it holds none. */
    public static Session restoreSession(Context context, TokenCachingStrategy tokenCachingStrategy,
            StatusCallback callback, Bundle bundle) {
        String saved = bundle == null ? null : bundle.getString(SAVED_SESSION_KEY);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            Session session = new Session(json.optString("applicationId", null), tokenCachingStrategy);
            session.mState = SessionState.valueOf(json.getString("state"));
            session.mAccessToken = json.optString("token", null);
            session.mExpirationDate = new Date(json.optLong("expires"));
            JSONArray permissions = json.getJSONArray("permissions");
            for (int i = 0; i < permissions.length(); i++) {
                session.mPermissions.add(permissions.getString(i));
            }
            session.addCallback(callback);
            return session;
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized boolean isOpened() {
        return mState.isOpened();
    }

    public synchronized boolean isClosed() {
        return mState.isClosed();
    }

    public synchronized String getAccessToken() {
        return mAccessToken;
    }

    public synchronized Date getExpirationDate() {
        return mExpirationDate;
    }

    public synchronized List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    public synchronized void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    /**
     * No login activity is started. The permissions and token are granted at once, and the
     * callbacks see OPENED directly, without the OPENING step the SDK reports first.
     */
    public void openForRead(OpenRequest openRequest) {
        addCallback(openRequest.mCallback);
        grant(openRequest.mPermissions, SessionState.OPENED);
    }

    public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
        grant(newPermissionsRequest.mPermissions, SessionState.OPENED_TOKEN_UPDATED);
    }

    /**
     * Publish permissions are granted just as read ones are, with no dialog and no check.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        grant(newPermissionsRequest.mPermissions, SessionState.OPENED_TOKEN_UPDATED);
    }

    /** Logins and permission requests are granted at once, so only their request code belongs to the session. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        // Nothing is ever delivered here, since grants happen before any result could come back;
        // only the request code is compared.
        return requestCode == DEFAULT_AUTHORIZE_ACTIVITY_CODE;
    }

    public void closeAndClearTokenInformation() {
        synchronized (this) {
            mAccessToken = null;
            mExpirationDate = null;
            mPermissions.clear();
            if (mTokenCache != null) {
                mTokenCache.clear();
            }
        }
        changeState(SessionState.CLOSED);
    }

    /** Grants the permissions with a new token; the token cache keeps the session as saveSession writes it. */
    private void grant(List<String> permissions, SessionState state) {
        synchronized (this) {
            for (String permission : permissions) {
                if (!mPermissions.contains(permission)) {
                    mPermissions.add(permission);
                }
            }
            // The token is made locally from the application id and a random UUID and is never
            // sent anywhere; Request only checks that the session is open.
            mAccessToken = mApplicationId + "|" + UUID.randomUUID();
            mExpirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
            mState = state;
            if (mTokenCache != null) {
                Bundle bundle = mTokenCache.load();
                saveSession(this, bundle);
                mTokenCache.save(bundle);
            }
        }
        // Callbacks are posted to the main looper, so they run after the current code returns, not
        // inside openForRead or the permission request.
        changeState(state);
    }

    private void changeState(final SessionState state) {
        final List<StatusCallback> callbacks;
        synchronized (this) {
            mState = state;
            callbacks = new ArrayList<StatusCallback>(mCallbacks);
        }
        for (final StatusCallback callback : callbacks) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, state, null);
                }
            });
        }
    }
}
