/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: the
 * members the app calls, over the device's Google accounts (AccountManager, type "com.google").
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the first Google account on the device; with none, the connection fails with
 * SIGN_IN_REQUIRED. Callbacks arrive on the main thread.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context) {
            mClient = new GoogleApiClient(context);
        }

        /**
         * The api is ignored here, unlike the library, where only added APIs connect and can be
         * used.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * Scopes are ignored, so no consent is asked for them as the library would.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.registerConnectionCallbacks(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.registerConnectionFailedListener(listener);
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
    private boolean mConnecting;
    private Account mAccount;

    private GoogleApiClient(Context context) {
        mContext = context;
    }

    public synchronized void connect() {
        if (mConnecting || mAccount != null) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
                synchronized (GoogleApiClient.this) {
                    mConnecting = false;
                    mAccount = accounts.length > 0 ? accounts[0] : null;
                }
                if (mAccount != null) {
                    for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                        callbacks.onConnected(null);
                    }
                } else {
                    // The result has no resolution, so hasResolution is false, where the library's
                    // SIGN_IN_REQUIRED result carries a PendingIntent that starts account sign-in.
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(mFailedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public synchronized void disconnect() {
        mAccount = null;
        mConnecting = false;
    }

    public synchronized boolean isConnected() {
        return mAccount != null;
    }

    public synchronized boolean isConnecting() {
        return mConnecting;
    }

    /** The signed-in account, or null while not connected. */
    public synchronized Account getAccount() {
        return mAccount;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (!mCallbacks.contains(callbacks)) mCallbacks.add(callbacks);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        if (!mFailedListeners.contains(listener)) mFailedListeners.add(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.remove(listener);
    }
}
