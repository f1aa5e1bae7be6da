package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.zap.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.zap.auth.AnonymousSession;
import com.meldelix.sdk.zap.auth.AnonymousSessionResult;
import com.meldelix.sdk.zap.execution.CompletionBlock;

import java.util.concurrent.CountDownLatch;

/**
 * This class is a looper/handler for maintaining a session with the anonymous auth provider. It
 * ensures the anon session is active and renews the session periodically.
 */
public class DapiAnonAuthHandler extends Handler {
    private static final String LOG_TAG = DapiAnonAuthHandler.class.getSimpleName();

    /**
     * 5*60*1000 = 300000 ms, used after a failed refresh. 60*60*1000 = 3600000 ms, used after a
     * successful one.
     */
    private static final long ANON_AUTH_RETRY_DELAY_MILLIS = 5*60*1000; // 5 minutes
    private static final long ANON_AUTH_RENEW_DELAY_MILLIS = 60*60*1000; // 1 hour

    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_REFRESH_ANON_TOKEN_NOW = 1;
    private static final int MSG_REFRESH_ANON_TOKEN_LATER = 2;

    private AnonymousSession mUserSession = null;
    private SessionCallback mSessionCallback;

    private final Context mContext;
    private AnonymousAuthorizationProvider mProvider;

    public DapiAnonAuthHandler(Context context, AnonymousAuthorizationProvider authProvider,
            Looper looper, SessionCallback callback) {
        super(looper);
        // The application context is kept so the handler holds no Activity.
        mContext = context.getApplicationContext();
        mProvider = authProvider;
        mSessionCallback = callback;
    }

    public AnonymousSession getUserSession() {
        return mUserSession;
    }

    /**
     * Without a callback, a session is fetched only if none exists yet. Returns false when the
     * message could not be queued.
     */
    public boolean refreshNow() {
        return sendEmptyMessage(MSG_REFRESH_ANON_TOKEN_NOW);
    }

    /**
     * The callback travels as msg.obj and is invoked on the looper thread.
     */
    public boolean refreshNow(AnonAuthCallback callback) {
        return sendMessage(obtainMessage(MSG_REFRESH_ANON_TOKEN_NOW, callback));
    }

    /**
     * Messages queued ahead of the shutdown still run. The looper itself is not stopped.
     */
    public boolean shutdown() {
        return sendEmptyMessage(MSG_SHUTDOWN);
    }

    protected boolean refreshSessionAndNotifyListener(AnonAuthCallback callback) {
        boolean result;

        // A fetch happens only on a forced refresh or when no session exists. Otherwise the
        // callback gets the cached session at once and mSessionCallback is not notified.
        if ((callback != null && callback.isForcedRefresh()) || mUserSession == null) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Refreshing session...");
            }

            AnonymousAuthListenerImpl listener = new AnonymousAuthListenerImpl(callback);
            authenticateAnonUser(listener);

            // This blocks the looper thread until the provider calls onComplete. No other message
            // is handled meanwhile.
            result = waitForResults(listener);
        } else {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session already available");
            }

            if (callback != null) {
                callback.onSuccess(mUserSession);
            }
            result = true;
        }

        return result;
    }

    protected void authenticateAnonUser(AnonymousAuthListenerImpl listener) {
        if (mProvider == null) {
            // The null-provider path completes synchronously. The latch is released before
            // waitForResults awaits it, so it returns false at once.
            listener.onComplete(new AnonymousSessionResult(null, "AuthProvider is null"));
        } else {
            mProvider.authenticateAnonymousUser(mContext, listener);
        }
    }

    protected boolean waitForResults(AnonymousAuthListenerImpl listener) {
        boolean result;

        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Waiting for session refresh result...");
        }

        if (listener.waitForResult()) {

            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh succeeded");
            }

            result = true;
        } else {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh failed");
            }

            result = false;
        }

        return result;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHUTDOWN:
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Received shutdown message");
                }

                // This drops every pending refresh, including ones carrying callbacks, and those
                // callbacks are never called. A refresh sent after this is still handled.
                this.removeCallbacksAndMessages(null);
                break;
            case MSG_REFRESH_ANON_TOKEN_NOW:
            case MSG_REFRESH_ANON_TOKEN_LATER:
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Received refresh message");
                }

                boolean success = refreshSessionAndNotifyListener(extractAuthCallback(msg));
                // By the time this message is received, it is possible that more messages have
                // already been queued up that would cause this token refresh to happen very soon in
                // the future anyway. So if we would normally schedule another refresh again, check
                // first that we don't already have another refresh coming up.
                if (!hasMessages(MSG_REFRESH_ANON_TOKEN_NOW)) {
                    // On success the next renewal is in one hour; on failure the retry is in five
                    // minutes.
                    long delayMilis = success ? ANON_AUTH_RENEW_DELAY_MILLIS :
                            ANON_AUTH_RETRY_DELAY_MILLIS;
                    scheduleSessionRefresh(delayMilis);
                } else {
                    if (AdLog.isEnabled()) {
                        AdLog.d(LOG_TAG, "Not scheduling delayed refresh since an immediate " +
                                "is already queued");
                    }
                }
                break;
        }
    }

    /**
     * Schedule a future refresh after {@code delayMillis} ms and only if there's no pending
     * shutdown message. Any previous future refreshes will be canceled.
     *
     * @param delayMillis how long to wait before the future refresh happens
     */
    private void scheduleSessionRefresh(long delayMillis) {
        // At most one delayed refresh is queued at a time.
        removeMessages(MSG_REFRESH_ANON_TOKEN_LATER);

        // If there's a pending shutdown message, don't schedule this future refresh because it will
        // only end up being canceled.
        if (!hasMessages(MSG_SHUTDOWN)) {
            sendEmptyMessageDelayed(MSG_REFRESH_ANON_TOKEN_LATER, delayMillis);
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh scheduled after " + delayMillis + " ms");
            }
        } else if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Session refresh not scheduled due to pending shutdown");
        }
    }

    /**
     * Try to extract an {@link AnonAuthCallback} from this message, if there is one.
     *
     * @param msg the message potentially containing a callback
     * @return the callback, or {@code null} if none could be found
     */
    protected AnonAuthCallback extractAuthCallback(Message msg) {
        AnonAuthCallback callback = null;
        if (msg.obj != null && msg.obj instanceof AnonAuthCallback) {
            callback = (AnonAuthCallback) msg.obj;
        }
        return callback;
    }

    /**
     * This is a one-shot listener with a latch of count 1. Each refresh creates a new one.
     */
    protected class AnonymousAuthListenerImpl implements CompletionBlock<AnonymousSessionResult> {

        private AnonAuthCallback mAuthCallback;
        private CountDownLatch mDoneSignal;
        private boolean mResult;

        public AnonymousAuthListenerImpl(AnonAuthCallback callback) {
            this.mAuthCallback = callback;
            mDoneSignal = new CountDownLatch(1);
            mResult = false;
        }

        public boolean waitForResult() {
            try {
                mDoneSignal.await();
            } catch (InterruptedException e) {
                if (AdLog.isEnabled()) {
                    AdLog.w(LOG_TAG, "Done signal interruped: " + e);
                }
            }

            return mResult;
        }

        @Override
        public void onComplete(AnonymousSessionResult result) {
            // The result must not be null. A null session means failure and leaves the previous
            // mUserSession in place.
            AnonymousSession session = result.getSession();
            if (session != null) {
                mResult = true;
                mUserSession = session;
                // mSessionCallback must be non-null whenever a session arrives. It is notified
                // before the per-request callback.
                mSessionCallback.onComplete();
            } else {
                mResult = false;
            }

            try {
                if (mAuthCallback != null) {
                    if (session == null) {
                        mAuthCallback.onError(result.getErrorMessage());
                    }
                    else {
                        mAuthCallback.onSuccess(session);
                    }
                }
            } finally {
                // The countdown runs in finally, so a throwing callback still releases the thread
                // blocked in waitForResult.
                mDoneSignal.countDown();
            }
        }
    }

    /**
     * Receives the outcome of a request for an anonymous session.
     */
    public abstract static class AnonAuthCallback {

        /**
         * When true, a new session is fetched even if one is already held.
         */
        private boolean mForceRefresh;

        public AnonAuthCallback(boolean forceRefresh) {
            this.mForceRefresh = forceRefresh;
        }

        /**
         * @return true if the session should be replaced.
         */
        public boolean isForcedRefresh() {
            return mForceRefresh;
        }

        /**
         * Called to hand the receiver an available anonymous session.
         *
         * @param session the anonymous session.
         */
        public abstract void onSuccess(AnonymousSession session);

        /**
         * Called when there is an authentication error.
         *
         * @param errorMessage string containing the error message.
         */
        public abstract void onError(final String errorMessage);
    }

    /**
     * Used to indicate that the session has been refreshed.
     */
    public static abstract class SessionCallback {
        /**
         * Called only after a successful authentication, never on failure or when a cached session
         * is reused.
         */
        public abstract void onComplete();
    }
}
