/*
 * Drives the Facebook friend and request managers through their static entry points and checks
 * what each callback delivers. Each test sets up the game activity and seeds Graph with canned
 * responses. Where a session is needed, it signs in through MiSocial. It then calls a manager with
 * a delegate id and a callback id and reads the payload the engine received from the cocos2dcpp
 * log. Request dialogs are either sent by clicking their positive button or cancelled, and the
 * answer's code field tells sent, empty and cancelled apart.
 */
package com.meldelix.wordtilt.jni.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.facebook.Graph;
import com.facebook.Session;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.wordtilt.Logs;
import com.meldelix.wordtilt.WordTiltActivity;
import com.meldelix.wordtilt.jni.Globals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Facebook friends and user data and app requests, through the statics the game calls. */
@RunWith(RobolectricTestRunner.class)
public class FacebookManagersTest {
    /**
     * Delegate id passed to every manager call; answer() expects it as the first argument of
     * nativeInvokeDelegate.
     */
    private static final long CALLBACK = 77;

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(WordTiltActivity.class).setup().get();
        // Cleared first so responses from an earlier test cannot leak in; only the paths put here
        // answer.
        Graph.clear();
        Graph.put("me", new JSONObject("{\"id\":\"100001\",\"username\":\"player\"}"));
        Graph.put("me/friends", new JSONObject("{\"id\":\"11\",\"name\":\"Ann\",\"installed\":true}"));
    }

    /** Signs the player in to Facebook the way the game's session is opened, through MiSocial. */
    private void signIn() {
        // The error listener fails the test, so a failed connection stops here rather than at a
        // later callback.
        MiSocial.connectToSN(mActivity, SNID.Facebook, Globals.AppConstants.FB_APP_ID(), new SocialResponseListener<String>() {
            @Override
            public void onRequestComplete(String zid) {
            }

            @Override
            public void onError(int errorCode, String description) {
                fail(description);
            }
        });
        // Opening the session is posted to the main looper; idling lets it complete before any
        // manager is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game's callback got, as the engine stand-in logged it on the engine's thread. */
    private static String answer(int callbackId) throws InterruptedException {
        // Prefix of the logged call up to its payload, of the form nativeInvokeDelegate(77, id,
        // payload).
        String call = "DelegateManager.nativeInvokeDelegate(" + CALLBACK + ", " + callbackId + ", ";
        String answer = Logs.await("cocos2dcpp", call);
        // Drops the prefix and the closing parenthesis; for a message ending in ", {...})" this
        // leaves "{...}".
        return answer.substring(call.length(), answer.length() - 1);
    }

    /** Sends a request dialog to the ids, and sends or closes it: the answer's JSON. */
    private JSONObject sendRequest(String fbids, boolean send, int callbackId) throws Exception {
        // The text, request id, type and responding-type arguments come back in a sent answer as
        // request_text, request_id, type and requestRespondingToType; fbids is a comma-separated
        // list.
        RequestManager.sendFBRequestWithKey("Words", "Help me out", "a tile", "r7", "gift", "ask", fbids, "", CALLBACK, callbackId);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (send) {
            // button1 is the dialog's positive button, so clicking it sends the request.
            dialog.findViewById(android.R.id.button1).performClick();
        } else {
            // Cancelling closes the dialog unsent, which answers code 3.
            dialog.cancel();
        }
        return new JSONObject(answer(callbackId));
    }

    @Test
    public void friendsAndUserDataReachTheGame() throws Exception {
        signIn();
        // The me/friends entry seeded in setUp comes back as the first element of the data array.
        FriendManager.fetchFacebookFriends(CALLBACK, 1);
        assertEquals("Ann", new JSONObject(answer(1)).getJSONArray("data").getJSONObject(0).getString("name"));
        FriendManager.fetchFacebookUserData("11", CALLBACK, 2);
        assertEquals("Ann", new JSONObject(answer(2)).getString("name"));
    }

    @Test
    public void withoutASessionTheGameGetsErrors() throws Exception {
        // With no active session, the friend fetch answers the plain string error and the request
        // answers code 1, with no dialog driven.
        Session.setActiveSession(null);
        FriendManager.fetchFacebookFriends(CALLBACK, 1);
        assertEquals("error", answer(1));
        RequestManager.sendFBRequestWithKey("Words", "Help me out", null, null, "gift", "ask", "11", null, CALLBACK, 2);
        assertEquals(1, new JSONObject(answer(2)).getInt("code"));
    }

    @Test
    public void requestSentToIdsAnswersTheIdsAndItsStoredData() throws Exception {
        signIn();
        // The two comma-separated ids come back split into a JSON array, in their given order.
        JSONObject sent = sendRequest("11,22", true, 1);
        assertEquals(0, sent.getInt("code"));
        assertEquals("[\"11\",\"22\"]", sent.getJSONArray("ids").toString());
        assertEquals("gift", sent.getString("type"));
        assertEquals("ask", sent.getString("requestRespondingToType"));
        assertEquals("r7", sent.getString("request_id"));
        assertEquals("a tile", sent.getString("request_text"));
    }

    @Test
    public void requestWithNoRecipientsOrClosedUnsentAnswersItsCode() throws Exception {
        signIn();
        // An empty id list answers code 2 even when the send button is clicked.
        assertEquals(2, sendRequest("", true, 1).getInt("code"));
        assertEquals(3, sendRequest("11", false, 2).getInt("code"));
    }

    @Test
    public void pendingRequestsAreListedFetchedAndDeleted() throws Exception {
        signIn();
        // The seeded request is listed, fetched by id and deleted; fetching it again then answers
        // error, so the delete reaches Graph.
        Graph.put("me/apprequests", new JSONObject("{\"id\":\"501\",\"message\":\"Help me out\"}"));
        RequestManager.getFBRequests(CALLBACK, 1);
        assertEquals("501", new JSONObject(answer(1)).getJSONArray("data").getJSONObject(0).getString("id"));
        RequestManager.getRequest("501", CALLBACK, 2);
        assertEquals("Help me out", new JSONObject(answer(2)).getString("message"));
        RequestManager.deleteFBRequest("501", CALLBACK, 3);
        assertTrue(new JSONObject(answer(3)).getBoolean("success"));
        RequestManager.getRequest("501", CALLBACK, 4);
        assertEquals("error", answer(4));
    }
}
