/*
 * Exposes static entry points that run a Facebook friends query or a single-user lookup through
 * FacebookManager and return the outcome as a string to the callback named by pCallback and
 * callbackId. Each entry wraps pCallback in a DefaultDelegate and posts the FacebookManager call
 * through ThreadUtils.runOnUiThread. When the response arrives, it posts
 * DelegateManager.invokeDelegate through WordTiltApplication.runOnGLThread. The string delivered
 * is either the response's inner JSON object, serialized, or the literal "error" when the response
 * carries an error.
 */
package com.meldelix.wordtilt.jni.managers;

import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.jni.delegates.DefaultDelegate;
import com.meldelix.wordtilt.managers.FacebookManager;
import com.meldelix.wordtilt.util.Log;
import com.meldelix.wordtilt.util.ThreadUtils;

public class FriendManager {

    public static final String LOG_TAG = FriendManager.class.getSimpleName();

    /**
     * Fetch the friends using SDK
     *
     * JNI EXTERNAL
     *
     * @param pCallback
     * @param callbackId
     */
    public static void fetchFacebookFriends(long pCallback, int callbackId)
    {
        // The delegate is built on the calling thread, before any thread hop, and captured by both
        // nested runnables, so this one instance is what reaches invokeDelegate.
        final DefaultDelegate delegate = new DefaultDelegate(pCallback);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FacebookManager.getInstance().fetchFacebookFriends(new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        // Defaults to the literal "error", which is what the callback receives
                        // whenever getError() is non-null; only a successful response replaces it.
                        String data = "error";
                        if (response.getError() == null) {
                            data = response.getGraphObject().getInnerJSONObject().toString();
                        } else {
                            Log.e(LOG_TAG, "Could not fetch facebook friends error=" + response.getError());
                        }

                        // Copied to a final local because data is reassigned above, and the
                        // anonymous Runnable can only capture an effectively final variable.
                        final String s = data;
                        WordTiltApplication.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                DelegateManager.invokeDelegate(delegate, callbackId, s);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fetch the data for the given user
     *
     * JNI EXTERNAL
     *
     * @param fbId
     * @param pCallback
     * @param callbackId
     */
    public static void fetchFacebookUserData(final String fbId, long pCallback, int callbackId)
    {
        final DefaultDelegate delegate = new DefaultDelegate(pCallback);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("fields", "id,name,installed");
                FacebookManager.getInstance().fetchFacebookUserData(fbId, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        // Unlike fetchFacebookFriends, a failed lookup is not logged here; the
                        // callback simply receives "error".
                        String data = "error";
                        if (response.getError() == null) {
                            data = response.getGraphObject().getInnerJSONObject().toString();
                        }

                        final String s = data;
                        WordTiltApplication.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                DelegateManager.invokeDelegate(delegate, callbackId, s);
                            }
                        });
                    }
                });
            }
        });
    }
}
