/*
 * Drives MiSocial's static API under Robolectric, with a fake Graph holding the Facebook data and
 * shadowed Google accounts. It covers connecting to each network, replacing a stale stored
 * session, reconnecting and token failure on Google Play, Google Play errors, friends and
 * requests, feed posts and likes, new permissions, disconnecting and session export. Each call
 * reports to a SocialResponseListener, which Answer records and waits on by idling the main
 * looper, since some answers come from background tasks. sessionAfterRestart builds a second
 * UserSessionManager over the same saved preferences, to show what a fresh process would load.
 */
package com.meldelix.sdk.misocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.facebook.Graph;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.snwrappers.delegates.GooglePlayDelegate;
import com.meldelix.sdk.snwrappers.delegates.SocialNetworkDelegate;
import com.meldelix.wordtilt.jni.Globals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;

/** Social sign-in and sessions, through MiSocial's statics, as WordTiltApplication set it up. */
@RunWith(RobolectricTestRunner.class)
public class MiSocialTest {
    /**
     * A started activity, built anew before every test, for calls that need one.
     */
    private Activity mActivity;

    /** Keeps what a listener heard. */
    private static class Answer<T> implements SocialResponseListener<T> {
        /**
         * A null result counts as no answer yet, so a listener completed with null keeps the wait
         * going until it runs out.
         */
        T result;
        Integer errorCode;

        @Override
        public void onRequestComplete(T result) {
            this.result = result;
        }

        @Override
        public void onError(int errorCode, String description) {
            this.errorCode = errorCode;
        }

        /** Runs the main thread until the answer came (some come from a background task). */
        T await() throws InterruptedException {
            // If an error came instead of a result, this fails with its code in the message.
            assertNull("error " + errorCode, awaitError());
            assertNotNull(result);
            return result;
        }

        /** The same wait; gives the error code, or null if none came. */
        Integer awaitError() throws InterruptedException {
            // Up to 500 rounds of 10 ms, about five seconds in all, each running the main looper's
            // pending tasks; it stops as soon as either callback has fired.
            for (int i = 0; i < 500 && result == null && errorCode == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return errorCode;
        }
    }

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Graph is static, so it is cleared to keep entries from earlier tests out.
        Graph.clear();
        // The profile read on a Facebook connect; its id shows up as user_id 100001 in the session
        // map.
        Graph.put("me", new JSONObject("{\"id\":\"100001\",\"username\":\"player\"}"));
        // Both puts on me/friends remain, since the friends test expects two friends with Ann
        // first.
        Graph.put("me/friends", new JSONObject("{\"id\":\"11\",\"name\":\"Ann\",\"installed\":true}"));
        Graph.put("me/friends", new JSONObject("{\"id\":\"22\",\"name\":\"Bob\",\"installed\":false}"));
    }

    /**
     * Connects and waits; returns the zid, or fails the test if an error arrived.
     */
    private String connect(SNID snid, String appId) throws InterruptedException {
        Answer<String> zid = new Answer<String>();
        MiSocial.connectToSN(mActivity, snid, appId, zid);
        return zid.await();
    }

    private String connectToFacebook() throws InterruptedException {
        // Facebook connects with FB_APP_ID, while the other networks here use Z_LIVE_APP_ID.
        return connect(SNID.Facebook, Globals.AppConstants.FB_APP_ID());
    }

    /** The session a new UserSessionManager reads from the saved sessions, as after a restart. */
    private static UserSession sessionAfterRestart(SNID snid) {
        // The running instance is used only to borrow its preferences.
        UserSessionManager running = UserSessionManager.getInstance(RuntimeEnvironment.getApplication());
        // mPreferences is private, hence the reflection.
        SharedPreferences saved = ReflectionHelpers.getField(running, "mPreferences");
        // Calls the SharedPreferences constructor directly, as a new process would, instead of
        // using the running instance.
        return ReflectionHelpers.callConstructor(UserSessionManager.class,
                ClassParameter.from(SharedPreferences.class, saved)).getSession(snid);
    }

    @Test
    public void connectingGivesAZidAndASessionKeptAcrossRestarts() throws Exception {
        String anonymous = connect(SNID.Anonymous, Globals.AppConstants.Z_LIVE_APP_ID());
        assertEquals(anonymous, sessionAfterRestart(SNID.Anonymous).mZid);

        String facebook = connectToFacebook();
        assertEquals(facebook, sessionAfterRestart(SNID.Facebook).mZid);
        assertEquals("100001", MiSocial.getSessionMap(SNID.Facebook).get("user_id"));

        // Google Play sign-in needs a Google account on the device, so one is added to the
        // shadowed AccountManager first.
        shadowOf(AccountManager.get(mActivity)).addAccount(new Account("player@example.com", "com.google"));
        String googlePlay = connect(SNID.GooglePlay, Globals.AppConstants.Z_LIVE_APP_ID());
        assertEquals(googlePlay, sessionAfterRestart(SNID.GooglePlay).mZid);
        assertTrue(((String) MiSocial.getSessionMap(SNID.GooglePlay).get("access_token")).startsWith("nat|21|5001|"));

        // All three networks must yield different zids.
        assertFalse(anonymous.equals(facebook) || facebook.equals(googlePlay));
    }

    @Test
    public void connectingReplacesAStoredSessionOfAnotherUser() throws Exception {
        // A stale session for user 999 with zid 1 is stored for both networks, so the connects
        // below must replace it rather than reuse it.
        HashMap<String, Object> stored = new HashMap<String, Object>();
        stored.put("zid", "1");
        stored.put("user_id", "999");
        stored.put("access_token", "old");
        MiSocial.setSessionMap(SNID.Facebook, stored);
        MiSocial.setSessionMap(SNID.GooglePlay, stored);
        // The Graph now reports another user, 100002, who no longer matches the stored one.
        Graph.put("me", new JSONObject("{\"id\":\"100002\",\"username\":\"other\"}"));
        String zid = connectToFacebook();
        HashMap<String, Object> session = MiSocial.getSessionMap(SNID.Facebook);
        assertEquals(zid, session.get("zid"));
        assertEquals("100002", session.get("user_id"));
        // The old token gives way to the live Facebook session's token.
        assertEquals(Session.getActiveSession().getAccessToken(), session.get("access_token"));

        shadowOf(AccountManager.get(mActivity)).addAccount(new Account("player@example.com", "com.google"));
        // Google Play likewise replaces its stale zid with the one from the new connect.
        assertEquals(connect(SNID.GooglePlay, Globals.AppConstants.Z_LIVE_APP_ID()), MiSocial.getSessionMap(SNID.GooglePlay).get("zid"));
    }

    @Test
    public void connectingAgainWhileGooglePlayIsConnectedIsAnsweredAndAFailedTokenIsAFailure() throws Exception {
        shadowOf(AccountManager.get(mActivity)).addAccount(new Account("player@example.com", "com.google"));
        String zid = connect(SNID.GooglePlay, Globals.AppConstants.Z_LIVE_APP_ID());
        // The delegate MiSocial keeps after the connect above.
        SocialNetworkDelegate delegate = MiSocial.getInstance().getSocialNetworkDelegate();
        Answer<String> again = new Answer<String>();
        delegate.connectToSN(Globals.AppConstants.Z_LIVE_APP_ID(), null, again);
        // A second connect while already connected still answers, with the same zid.
        assertEquals(zid, again.await());

        // With the account gone from the device, no token can be had for it.
        shadowOf(AccountManager.get(mActivity)).removeAllAccounts();
        Answer<String> noToken = new Answer<String>();
        delegate.connectToSN(Globals.AppConstants.Z_LIVE_APP_ID(), null, noToken);
        // The failure arrives through onError with 405, never as a result.
        assertEquals(Integer.valueOf(405), noToken.awaitError());
    }

    @Test
    public void aGooglePlayErrorWithNoDialogOrWithItsDialogDismissedEndsTheLogin() throws Exception {
        // No Google account: the connection fails with an error that has no dialog.
        Answer<String> noDialog = new Answer<String>();
        // No account was added in this test, so the connection fails without any dialog.
        MiSocial.connectToSN(mActivity, SNID.GooglePlay, Globals.AppConstants.Z_LIVE_APP_ID(), noDialog);
        assertEquals(Integer.valueOf(405), noDialog.awaitError());

        // Play services reports itself out of date, and its dialog is dismissed with the back button.
        Answer<String> dismissed = new Answer<String>();
        MiSocial.connectToSN(mActivity, SNID.GooglePlay, Globals.AppConstants.Z_LIVE_APP_ID(), dismissed);
        ((GooglePlayDelegate) MiSocial.getInstance().getSocialNetworkDelegate()).onConnectionFailed(
                new ConnectionResult(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, null));
        // The latest dialog is the one onConnectionFailed raised; backing out of it must end the
        // login with the same 405.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(Integer.valueOf(405), dismissed.awaitError());
    }

    @Test
    public void friendsComeFromTheGraphAndRequestedOnesAreCached() throws Exception {
        connectToFacebook();
        Answer<ArrayList<Friend>> friends = new Answer<ArrayList<Friend>>();
        MiSocial.getFriendsOnSN(mActivity, SNID.Facebook, friends);
        // Both Graph entries come back, whether installed or not.
        assertEquals(2, friends.await().size());
        assertEquals("Ann", friends.result.get(0).mName);

        Answer<HashMap<String, ArrayList<Friend>>> sent = new Answer<HashMap<String, ArrayList<Friend>>>();
        MiSocial.sendRequestToFriendsWithSnuids(mActivity, new JSONArray().put("11"), "Play with me", "A word game", null, sent);
        // button1 is the dialog's positive button; the request is sent only after it is clicked.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The result maps each request id to the friends it went to; here there is one id, for
        // snuid 11.
        String requestId = sent.await().keySet().iterator().next();
        assertEquals("Play with me", Graph.get(requestId).getString("message"));
        assertEquals("11", sent.result.get(requestId).get(0).mSNUID);

        // Friends sent a request are cached per network and can be read back from that cache.
        Friend requested = MiSocial.getFriendsWithRecentlySentRequestsOnSN(SNID.Facebook).get(0);
        assertEquals("Ann", requested.mName);
        assertTrue(MiSocial.lastInviteDateForFriend(SNID.Facebook, "11") > 0);
        // A friend who was never invited gives 0.
        assertEquals(0, MiSocial.lastInviteDateForFriend(SNID.Facebook, "22"));
    }

    @Test
    public void feedPostCompletesWithItsIdAndALikeReachesTheGraph() throws Exception {
        connectToFacebook();
        Answer<String> post = new Answer<String>();
        MiSocial.publishFeedOnSN(mActivity, "New word", "TILT", "Scored 40", "https://example.com", null, post);
        // The feed post is made only once the dialog is confirmed.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        JSONArray feed = Graph.get("me/feed").getJSONArray("data");
        // The id the listener receives is the id of the first entry in me/feed.
        assertEquals(post.await(), feed.getJSONObject(0).getString("id"));
        assertEquals("New word", feed.getJSONObject(0).getString("name"));

        // Creates a page node so the like has a target.
        Graph.put("page", new JSONObject("{\"id\":\"page\"}"));
        Answer<Boolean> liked = new Answer<Boolean>();
        MiSocial.likeOnSN(mActivity, SNID.Facebook, "page", null, liked);
        assertTrue(liked.await());
        // Exactly one like is recorded under page/likes.
        assertEquals(1, Graph.get("page/likes").getJSONArray("data").length());
    }

    @Test
    public void permissionsAskedForAreGrantedAndTheSessionKeepsTheNewToken() throws Exception {
        connectToFacebook();
        Answer<JSONArray> granted = new Answer<JSONArray>();
        MiSocial.requestNewPublishPermissions(mActivity, new JSONArray().put("publish_actions"),
                MiSocial.DefaultAudience.FRIENDS, granted);
        assertTrue(granted.await().toString().contains("publish_actions"));
        // The new token is written both to the live session map and to the saved sessions, as the
        // restart check below shows.
        assertEquals(Session.getActiveSession().getAccessToken(), MiSocial.getSessionMap(SNID.Facebook).get("access_token"));
        assertEquals(Session.getActiveSession().getAccessToken(),
                sessionAfterRestart(SNID.Facebook).getSessionMap().get("access_token"));
    }

    @Test
    public void disconnectDropsTheSession() throws Exception {
        connectToFacebook();
        Answer<Integer> disconnected = new Answer<Integer>();
        // disconnectFromSN names no network; here the Facebook session just connected is the one
        // dropped.
        MiSocial.disconnectFromSN(disconnected);
        // Success answers 0.
        assertEquals(0, (int) disconnected.await());
        assertNull(MiSocial.getSessionMap(SNID.Facebook));
        // The saved copy is removed too, so a restart finds no session.
        assertNull(sessionAfterRestart(SNID.Facebook));
        // The Facebook SDK's active session is closed as well.
        assertFalse(Session.getActiveSession().isOpened());
    }

    @Test
    public void sessionMapExportedAndImportedGivesTheSameSession() throws Exception {
        connect(SNID.Anonymous, Globals.AppConstants.Z_LIVE_APP_ID());
        HashMap<String, Object> exported = MiSocial.getSessionMap(SNID.Anonymous);
        // Imports the exported map back; the round trip must give an equal map.
        MiSocial.setSessionMap(SNID.Anonymous, exported);
        assertEquals(exported, MiSocial.getSessionMap(SNID.Anonymous));
        // The anonymous session's map carries a password entry, so it is part of what is exported.
        assertNotNull(exported.get("password"));
    }

    @Test
    public void activityResultBeforeAnyConnectIsRefused() {
        try {
            // Before any connectToSN this call throws IllegalStateException; fail() catches the
            // case where it returns normally.
            MiSocial.handleActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
