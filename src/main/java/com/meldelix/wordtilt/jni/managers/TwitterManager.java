/*
 * Signs the user in to Twitter through a web login screen and posts status updates, reporting each
 * outcome to a native callback as JSON on the GL thread. loginAndTweet rejects a call while
 * another login is pending, reuses a stored session, or starts a web login. A web login fetches a
 * request token on a background executor and opens TwitterLoginActivity. The host activity must
 * pass the result to onActivityResult, which trades the verifier for an access token, stores the
 * token and secret in private shared preferences and ends the login through completeLoginProcess.
 * An instance must be constructed first, because the constructor sets the consumer key and secret
 * used both by the shared Twitter singleton and by update.
 */
package com.meldelix.wordtilt.jni.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.meldelix.wordsontour.R;
import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.jni.Globals;
import com.meldelix.wordtilt.jni.delegates.DefaultDelegate;
import com.meldelix.wordtilt.ui.TwitterLoginActivity;
import com.meldelix.wordtilt.util.Log;
import com.meldelix.wordtilt.util.ThreadUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * All state is static; an instance matters only for its constructor and for receiving
 * onActivityResult.
 */
public class TwitterManager {

    private static final String LOG_TAG = "TwitterManager";
    /**
     * These are intent extra keys used with TwitterLoginActivity: the authentication URL goes in
     * and the verifier comes back.
     */
    public static final String OAUTH_URL = "oauth_url";
    public static final String OAUTH_VERIFIER = "oauth_verifier";

    // Metrics strings.
    private static final String ZTRACK_FLOWS = "flows";
    private static final String ZTRACK_TWITTER_WEBVIEW = "twitter_webview";
    private static final String ZTRACK_SUCCESS = "success";
    private static final String ZTRACK_FAILED = "fail";

    /**
     * A session counts as present only when both the token and the secret are non-empty in this
     * file.
     */
    private static final String SHARED_PREF_FILE_NAME = "twitter_prefs";
    private static final String SHARED_PREF_TOKEN = "token";
    private static final String SHARED_PREF_SECRET = "secret";

    /**
     * These are the keys of the JSON string handed to the native callback, for example
     * {"resultCode":1}.
     */
    private static final String RESULT_KEY_CODE = "resultCode";
    private static final String RESULT_KEY_MESSAGE = "message";

    private static final int CALLBACK_CODE_FAILED = 0;
    private static final int CALLBACK_CODE_SUCCESS = 1;
    private static final int CALLBACK_CODE_LOGIN_FAILED = 2;
    /**
     * Cancellation gets its own code, so callers can tell a user backing out from a failed login
     * (code 2).
     */
    private static final int CALLBACK_CODE_LOGIN_CANCELLED = 3;

    /**
     * These stay null until an instance is constructed; update reads them for every tweet.
     */
    private static String sTwitterConsumerKey = null;
    private static String sTwitterConsumerSecret = null;

    /**
     * This request code is matched in onActivityResult so that only results of this login flow are
     * handled.
     */
    public static final int RC_TWITTER_AUTH = 0xF893;
    /**
     * The request token is reused across login attempts until clearSession drops it, so the next
     * login then fetches a new one.
     */
    private static RequestToken mRequestToken;
    /**
     * This listener is non-null exactly while a login is pending; completeLoginProcess clears it,
     * and loginAndTweet refuses new logins while it is set.
     */
    private static TwitterListener mLoginListener = null;

    private interface TwitterListener {
        void onResult(int resultCode, String message);
    }

    public TwitterManager() {
        sTwitterConsumerKey = Globals.AppConstants.TWITTER_CONSUMER_KEY();
        sTwitterConsumerSecret = Globals.AppConstants.TWITTER_CONSUMER_SECRET();

        // Now set the app keys up.
        Twitter twitter = TwitterFactory.getSingleton();
        twitter.setOAuthConsumer(sTwitterConsumerKey, sTwitterConsumerSecret);
    }

    public static void login(long callback, int callbackId) {
        loginAndTweet(null, callback, callbackId);
    }

    /**
     * A null update means login only. With an existing session, only the tweet or an "already
     * logged in" success is sent and no web login starts.
     */
    public static void loginAndTweet(final String update, final long callback, final int callbackId) {

        if (mLoginListener != null) {
            delegateBackOnGLThread(callback, callbackId, CALLBACK_CODE_FAILED,
                    "Denied. A login is already in progress.");
        } else if (hasSession()) {
            if (update != null) {
                update(update, new TwitterListener() {
                    @Override
                    public void onResult(int result, String message) {
                        delegateBackOnGLThread(callback, callbackId, result, message);
                    }
                });
            } else {
                delegateBackOnGLThread(callback, callbackId, CALLBACK_CODE_SUCCESS,
                        "User is already logged in.");
            }
        } else {
            mLoginListener = new TwitterListener() {
                @Override
                public void onResult(int resultCode, String message) {
                    // The tweet is sent only if the login succeeded and stored a session. Any
                    // other result, such as code 3 on cancel, reaches the callback unchanged and
                    // no tweet is posted.
                    if (update != null && resultCode == CALLBACK_CODE_SUCCESS &&
                            hasSession()) {
                        update(update, new TwitterListener() {
                            @Override
                            public void onResult(int result, String message) {
                                delegateBackOnGLThread(callback, callbackId, result, message);
                            }
                        });
                    } else {
                        delegateBackOnGLThread(callback, callbackId, resultCode, message);
                    }
                }
            };

            login();
        }
    }

    private static void login() {
        // Does nothing unless loginAndTweet has just set a pending listener.
        if (mLoginListener != null) {
            ThreadUtils.getSimpleExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mRequestToken == null) {
                            mRequestToken = TwitterFactory.getSingleton()
                                    .getOAuthRequestToken(WordTiltApplication.getInstance()
                                            .getString(R.string.twitter_callback));
                        }

                        Activity activity = WordTiltApplication.getInstance().getCurrentActivity();
                        Intent intent = new Intent(activity, TwitterLoginActivity.class);
                        intent.putExtra(OAUTH_URL, mRequestToken.getAuthenticationURL());
                        // The result returns to the host activity, which must forward it to
                        // onActivityResult with RC_TWITTER_AUTH for the login to finish.
                        activity.startActivityForResult(intent, RC_TWITTER_AUTH);

                    } catch (Exception e) {
                        // Any failure here, whether fetching the token or launching the screen,
                        // ends the pending login with code 2 so later logins are not blocked.
                        completeLoginProcess(CALLBACK_CODE_LOGIN_FAILED,
                                "Failed to launch web login: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Returns whether a twitter session exists or not.
     */
    public static boolean hasSession() {
        // Only the stored pair is checked; whether the token is still accepted by Twitter is not
        // tested.
        boolean ret = false;

        SharedPreferences prefs = getSharedPrefs();
        String temp = prefs.getString(SHARED_PREF_TOKEN, null);
        if (temp != null && !temp.isEmpty()) {
            temp = prefs.getString(SHARED_PREF_SECRET, null);
            if (temp != null && !temp.isEmpty()) {
                ret = true;
            }
        }

        return ret;
    }

    public static void clearSession() {
        // Removes both stored values, so hasSession returns false afterwards.
        getSharedPrefs().edit().clear().apply();

        try {
            // Try to null out the access token if it's present.
            TwitterFactory.getSingleton().setOAuthAccessToken(null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while null-ing the access token on clear session", e);
        }

        // Dropping the request token makes the next login fetch a new one.
        mRequestToken = null;
    }

    public static void update(final String update, final long callback, final int callbackId) {
        update(update, new TwitterListener() {
            @Override
            public void onResult(int result, String message) {
                delegateBackOnGLThread(callback, callbackId, result, message);
            }
        });
    }

    private static void update(final String update, final TwitterListener listener) {
        ThreadUtils.getSimpleExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // A new Twitter instance is built from the stored pair rather than using the
                // singleton, so each tweet uses whatever credentials are stored at that moment.
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(sTwitterConsumerKey);
                builder.setOAuthConsumerSecret(sTwitterConsumerSecret);

                SharedPreferences prefs = getSharedPrefs();
                builder.setOAuthAccessToken(prefs.getString(SHARED_PREF_TOKEN, ""));
                builder.setOAuthAccessTokenSecret(prefs.getString(SHARED_PREF_SECRET, ""));

                Configuration conf = builder.build();
                Twitter twitter = new TwitterFactory(conf).getInstance();
                int result = CALLBACK_CODE_FAILED;
                String message = null;

                try {
                    twitter.updateStatus(update);
                    result = CALLBACK_CODE_SUCCESS;
                } catch (TwitterException te) {
                    Log.e(LOG_TAG, "Failed to tweet", te);

                    // The message takes the form exceptionCode|errorCode|errorMessage, with "|DC"
                    // inserted before the last part when the session was dropped.
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append(te.getExceptionCode());
                    messageBuilder.append('|');
                    messageBuilder.append(te.getErrorCode());

                    // An I/O cause clears the stored session, and "DC" tells the caller that it is
                    // gone.
                    if (te.getCause() instanceof IOException) {
                        TwitterManager.clearSession();
                        messageBuilder.append("|DC");
                    }

                    messageBuilder.append('|');
                    messageBuilder.append(te.getErrorMessage());

                    message = messageBuilder.toString();
                }

                // The listener runs on the executor thread; the message is null on success.
                listener.onResult(result, message);
            }
        });
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == RC_TWITTER_AUTH) {
            // Only an OK result that also carries a verifier is treated as a successful web login.
            if (resultCode == Activity.RESULT_OK && data.hasExtra(OAUTH_VERIFIER)) {
                final String oauthVerifier = data.getStringExtra(OAUTH_VERIFIER);
                ThreadUtils.getSimpleExecutorService().execute(new Runnable() {
                      @Override
                      public void run() {
                          int result = CALLBACK_CODE_FAILED;
                          String message = null;

                          try {
                              SharedPreferences.Editor editor = getSharedPrefs().edit();
                              // The singleton still holds the request token from login, which this
                              // exchange relies on.
                              AccessToken accessToken = TwitterFactory.getSingleton()
                                      .getOAuthAccessToken(oauthVerifier);

                              editor.putString(SHARED_PREF_TOKEN, accessToken.getToken());
                              editor.putString(SHARED_PREF_SECRET, accessToken.getTokenSecret());
                              // commit writes before completeLoginProcess runs, so the hasSession
                              // check in loginAndTweet's listener finds the new pair.
                              editor.commit();

                              // Success is set before the user lookup, so a failed lookup cannot
                              // change the result.
                              result = CALLBACK_CODE_SUCCESS;

                              try {
                                  User user = TwitterFactory.getSingleton()
                                          .showUser(accessToken.getScreenName());
                                  // The lookup serves only tracking, which is logged only when the
                                  // user has a status; its exceptions are ignored.
                                  if (user != null && user.getStatus() != null) {
                                    trackWebviewLogin(true, String.valueOf(user.getId()),
                                          accessToken.getScreenName());
                                  }
                              } catch (Exception e) {
                              }
                          } catch (TwitterException te) {
                              Log.e(LOG_TAG, "Failed to handle twitter login result", te);
                              // A failed exchange clears any partial session and ends the pending
                              // login with code 2.
                              TwitterManager.clearSession();
                              result = CALLBACK_CODE_LOGIN_FAILED;
                              message = "Failed to get access token post web login: " + te.getMessage();
                              trackWebviewLogin(false, null, null);
                          }

                          completeLoginProcess(result, message);
                      }
                 });

            } else {
                // Every bad result clears the session. For example, RESULT_OK without a verifier
                // gives code 2 with "Bad web login result, reason: Missing oauth verifier
                // response."
                TwitterManager.clearSession();
                String reason;
                int callbackCode = CALLBACK_CODE_LOGIN_FAILED;
                if (resultCode == Activity.RESULT_CANCELED) {
                    reason = "User cancelled login.";
                    callbackCode = CALLBACK_CODE_LOGIN_CANCELLED;
                } else if (!data.hasExtra(OAUTH_VERIFIER)) {
                    reason = "Missing oauth verifier response.";
                } else {
                    // Any other result code is reported as its number, for example "reason: 5".
                    reason = String.valueOf(resultCode);
                }

                completeLoginProcess(callbackCode, "Bad web login result, reason: " + reason);
                trackWebviewLogin(false, null, null);
            }
        }
    }

    /**
     * With no pending login, the result is dropped. The listener is cleared before it hears the
     * result, so a login started from the result is not taken as still pending.
     */
    private static void completeLoginProcess(final int resultCode, final String message) {
        if (mLoginListener != null) {
            TwitterListener listener = mLoginListener;
            mLoginListener = null;
            listener.onResult(resultCode, message);
        }
    }

    private static void delegateBackOnGLThread(final long callback, final int callbackId,
            final int result, final String message) {
        // The result text is built here and read later by the GL-thread runnable.
        final StringBuilder resultData = new StringBuilder();
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put(RESULT_KEY_CODE, result);
            if (message != null) {
                resultJson.put(RESULT_KEY_MESSAGE, message);
            }

            resultData.append(resultJson.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, message, e);

            // If JSON building throws, the same shape is written by hand; for example, result 2
            // and message "x" give {"resultCode":2,"message":"x"}.
            resultData.append("{");
            resultData.append("\"").append(RESULT_KEY_CODE).append("\":").append(result);
            if (message != null) {
                resultData.append(",");
                resultData.append("\"").append(RESULT_KEY_MESSAGE)
                        .append("\":\"").append(message).append("\"");
            }

            resultData.append("}");
        }

        WordTiltApplication.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The callback value is wrapped in a DefaultDelegate and invoked with callbackId
                // and the result string.
                DelegateManager.invokeDelegate(
                        new DefaultDelegate(callback), callbackId, resultData.toString());
            }
        });
    }

    private static SharedPreferences getSharedPrefs() {
        return WordTiltApplication.getInstance().getSharedPreferences(
                SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    private static void trackWebviewLogin(boolean ret, String twitterId, String handle) {
        // A null ID or handle is logged as an empty string, as on every failure path.
        Globals.Track.logCount(ZTRACK_FLOWS,
                    Globals.StateManager.getStateList(),
                    ZTRACK_TWITTER_WEBVIEW,
                    (ret ? ZTRACK_SUCCESS : ZTRACK_FAILED),
                    (twitterId != null ? twitterId : ""),
                    (handle != null ? handle : ""), "", "");
    }
}
