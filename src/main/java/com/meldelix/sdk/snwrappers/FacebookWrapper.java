package com.meldelix.sdk.snwrappers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class is an wrapper to facebook android sdk.
 * It does the following
 *
 * a) logging in/out of facebook
 *
 * b) fetching Facebook permissions for the user
 *
 */

public class FacebookWrapper
{
    public static final String KEY_DATA = "data";
    public static final String KEY_TITLE = "title";
    public static final String KEY_NAME = "name";
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_LINK = "link";
    public static final String KEY_PICTURE = "picture";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ACTIONS = "actions";
    public static final String KEY_TO = "to";
    public static final String KEY_FROM = "from";
    public static final String KEY_PROPERTIES = "properties";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_NOTIFICATION = "notification_text";
    public static final String KEY_APP_ID = "app_id";
    /**
     * This is the same string as KEY_DATA, so the two keys address the same bundle entry.
     */
    public static final String KEY_TRACKING_DATA = "data";
    public static final String KEY_REF = "ref";
    public static final String KEY_FILTERS = "filters";
    public static final String KEY_EXCLUDE_IDS = "exclude_ids";
    public static final String KEY_SUGGESTIONS = "suggestions";
    public static final String KEY_MAX_RECIEPIENTS = "max_recipients";

    private static final String TAG = "FacebookWrapper";

    //prefs file name in device storage for this class
    private static final String SHARED_PREFERENCES = "fbwrapper_prefs";

    private static final String QUERY = "q";
    private static final String DATA = "data";

    private static final String ID    = "id";
    private static final String USER_NAME = "username";

    //request code for feed re-authorization results
    private static final int FB_FEED_REAUTH_ACTIVITY_CODE = 699;

    private static final String[] DEFAULT_PERMISSIONS = new String[] {"basic_info"};

    private static final String FQL_QUERY_FRIENDS = "SELECT uid, name, first_name, last_name, pic, pic_square, sex, is_app_user " +
            "FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me()) " +
            "LIMIT %d OFFSET %d";
    private static final String FQL_QUERY_APP_USING_FRIENDS = "SELECT uid, name, first_name, pic, pic_square, sex, is_app_user " +
            "FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me()) AND is_app_user=1 " +
            "LIMIT %d OFFSET %d";
    private static final String FQL_QUERY_NON_APP_USING_FRIENDS = "SELECT uid, name, first_name, last_name, pic, pic_square, sex, is_app_user " +
            "FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me()) AND is_app_user=0 " +
            "LIMIT %d OFFSET %d";

    /**
     * These are static one-shot listeners. Each is set by a permission request and cleared after
     * its first answer.
     */
    private static SocialUtil.SocialResponseListener<JSONArray> sReadPermissionsListener;
    private static SocialUtil.SocialResponseListener<JSONArray> sPublishPermissionsListener;
    private final Session.Builder mFBSessionBuilder;
    private static FacebookWrapper sWrapper;
    private final Context mContext;
    private final SharedPreferences mPrefs;


    /**
     * Sets up the session builder, the session status callback and the token cache
     * for the given FB app id.
     *
     * @param ctx: Activity context that is being used.
     */
    private FacebookWrapper(Context ctx, String fbAppId)
    {
        // The application context is kept so that this long-lived singleton does not hold the
        // caller's activity through this field.
        mContext = ctx.getApplicationContext();
        mPrefs = ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        mFBSessionBuilder = new Session.Builder(ctx);
        mFBSessionBuilder.setApplicationId(fbAppId);
        mFBSessionStatusCallback = new SessionStatusCallback();
        // Each app id gets its own token cache file, for example app id "123" uses
        // "fbwrapper_prefs_tokencache_123". The plain prefs in mPrefs are one file for all app
        // ids.
        mFBTokenCache = new FBTokenCache(ctx, SHARED_PREFERENCES + "_tokencache_" + fbAppId);
    }

    /**
     * Get an instance of this class.
     *
     * @param ctx : the caller context
     * @param fbAppId : FB Application Id, must be a valid non-empty string
     * @return A non-null instance if fbApId specified is valid, else throw InvalidParameterException.
     * Guarantees only 1 instance of the FacebookWrapper inside an application context.
     *
     * @throws InvalidParameterException
     */
    public static synchronized FacebookWrapper getInstance(Context ctx, String fbAppId) throws InvalidParameterException
    {
        if (TextUtils.isEmpty(fbAppId))
        {
            throw new InvalidParameterException("AppId is required for FacebookWrapper");
        }

        // Only the first call creates the instance. A later call with a different app id still
        // returns the first wrapper, and the new id is ignored.
        if (sWrapper == null)
        {
            sWrapper = new FacebookWrapper(ctx, fbAppId);
        }

        return sWrapper;
    }

    /**
     * The same as getInstance(Context ctx, String fbAppId) above but takes in additional params to enable
     * token override.
     *
     * @param fbAccessToken : access token to store
     *
     * @return A non-null instance
     */
    public static synchronized FacebookWrapper getInstance(Context ctx, String fbAppId, String userId, String fbAccessToken, Long fbAccessTokenExpTime) throws InvalidParameterException
    {
        FacebookWrapper fw = getInstance(ctx, fbAppId);

        // The expiry is a Long that is unboxed to long here, so it must not be null. getInstance
        // above has already rejected an empty app id before anything is written.
        fw.setAccessTokenAndExp(fbAccessToken, fbAccessTokenExpTime);

        fw.setUserId(userId);

        return fw;
    }

    public interface FaceBookTokenUpdateListener{
        public void onTokenUpdated(String accessToken, long accessTokenExp);
    }

    /**
     * The list is created on the first add. Null is rejected and duplicates are kept.
     */
    private ArrayList<FaceBookTokenUpdateListener> mTokenUpdateListeners;
    public void addTokenUpdateListener(FaceBookTokenUpdateListener facebookTokenUpdateListener)throws InvalidParameterException{
        if(facebookTokenUpdateListener == null) {
            throw new InvalidParameterException("tried to add null facebookUpdateListener");
        }
        if(mTokenUpdateListeners == null) {
            mTokenUpdateListeners = new ArrayList<FaceBookTokenUpdateListener>();
        }

        mTokenUpdateListeners.add(facebookTokenUpdateListener);
    }

    /**
     * Login using FB login with read permissions.
     *
     * @param context
     * @param permissions
     * @param listener
     */
    public void login(final Activity context, String[] permissions, SocialUtil.SocialResponseListener<Integer> listener) throws InvalidParameterException
    {
        // The listener must be non-null because it is kept in mLoginListener and answered later
        // from onSessionStateChange, after the login activity returns.
        if (listener == null)
        {
            // we need this listener to be a non-null implementation so that its callback is utilized
            // in onActivityResult of the caller.
            throw new InvalidParameterException("Callback not specified for FacebookWrapper");
        }

        if (permissions == null)
        {
            // A null permissions array falls back to DEFAULT_PERMISSIONS, while an empty array is
            // passed through as is.
            permissions = DEFAULT_PERMISSIONS;
        }

        mLoginListener = listener;

        // Keep a reference to the current activity for later use.
        mCurrentActivity = context;

        // We are trying to create a new session here.
        if (mFBSession == null) {
            // An existing session is reused. Otherwise one is restored from the token cache, and
            // only if that yields nothing is a new one built with the cache attached as its token
            // store.
            Bundle appFBWrapperBundle = mFBTokenCache.load();

            // Check if we had a session available.
            mFBSession = Session.restoreSession(mContext, mFBTokenCache, mFBSessionStatusCallback, appFBWrapperBundle);

            // We did not have a session available create one as per our builder.
            if (mFBSession == null){
                // Setup a token cache strategy.
                mFBSessionBuilder.setTokenCachingStrategy(mFBTokenCache);
                mFBSession = mFBSessionBuilder.build();
            }
        }

        // Registering the session as the SDK-wide active session is what lets the static methods
        // below (requestNewReadPermissions, requestNewPublishPermissions,
        // permissionsAlreadyGranted, like) reach it, because they use Session.getActiveSession()
        // and not this instance.
        Session.setActiveSession(mFBSession);

        if (!mFBSession.isOpened())
        {
            // A session in the CLOSED state cannot be opened again. It is reported as 406 and kept
            // as is, so every later login reports 406 too, until logout or an error in
            // onSessionStateChange clears mFBSession.
            if(!mFBSession.isClosed()) {
                /* try to login to Facebook */
                mFBSession.openForRead(new Session.OpenRequest(context)
                        .setPermissions(permissions)
                        .setCallback(mFBSessionStatusCallback));
            }
            else
            {
                listener.onError(406,"Session was in CLOSED state - user either revoked permission or changed password");
            }
        } else {
            // An already opened session skips the login UI and only refreshes the user info, which
            // then answers the listener.
            getUserInfo(listener);
        }
    }

    /**
     * Make a FB graph call to get logged in user info.
     *
     * @param listener
     */
    private void getUserInfo(final SocialUtil.SocialResponseListener<Integer> listener)
    {
        // Without an open session the request is never made and the listener is never called.
        if (mFBSession != null && mFBSession.isOpened()) {
            //make the graph call to get user info in the native FB format.
            Request request = Request.newMeRequest(mFBSession,  new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                // Only handle responses for the current session
                if (response.getRequest().getSession() == mFBSession) {
                    GraphObject gobj = response.getGraphObject();
                    if (gobj != null)
                    {
                        setUserId((String) gobj.getProperty(ID));
                        setUserName((String) gobj.getProperty(USER_NAME));

                        //notify the backing cache for store
                        Bundle appFBWrapperPrefsBundle = FacebookWrapper.this.mFBTokenCache.load();

                        Session.saveSession(FacebookWrapper.this.mFBSession, appFBWrapperPrefsBundle);

                        FacebookWrapper.this.mFBTokenCache.save(appFBWrapperPrefsBundle);

                    }
                    else if (response.getError() != null)
                    {
                        FacebookRequestError error = response.getError();
                        FacebookRequestError.Category errorCategory = error.getCategory();
                        // Both authentication categories map to 406, the same code login uses for
                        // a closed session, so the caller can handle an expired session in one
                        // place. Every other error category maps to 407.
                        switch(errorCategory) {
                            case AUTHENTICATION_REOPEN_SESSION:
                            case AUTHENTICATION_RETRY:

                                Log.e(TAG, "Fb Auth error occurred during getUserInfo:" + errorCategory.toString() + ", requesting reauthorization");
                                listener.onError(406,error.getErrorMessage());
                                return; //auth errors must be surfaced to the caller as expired session errors
                            default:
                                listener.onError(407, "Unable to fetch logged in users profile info from FB");
                                return;
                        }
                    }
                    // This line is reached when the graph object was read, and also when the
                    // response carries neither a graph object nor an error.
                    listener.onRequestComplete(0);
                } else {
                    // the response belongs to a different session
                    Log.e(TAG, "Unable to fetch logged in users profile info from FB");
                    listener.onError(407, "Unable to get user profile info from FB");
                    }
                }
            });

            Request.executeBatchAsync(request);
        }
    }

    /**
     * Closes the FB session and clears the stored access token and its expiry time.
     */
    public void logout(SocialUtil.SocialResponseListener<Integer> listener)
    {
        // The listener is called only when a session existed, and then it must be non-null.
        if (mFBSession != null)
        {
            // end the Facebook Session- this will clear the tokens too, though we don't use it in a meaningful manner
            //this is to ensure that facebook cleans up its private store
            mFBSession.closeAndClearTokenInformation();


            // Writing null removes the stored token, so afterwards getAccessToken returns null and
            // getAccessTokenExpTime returns 0. The stored user id and user name are kept.
            setAccessTokenAndExp(null, 0l);

            Log.v(TAG, "Logout successful");

            //lets destroy this
            mFBSession = null;

            listener.onRequestComplete(0);
        }
    }

    /**
     * Called by any activity that wants to handle the result of a FB Login
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void authorizeCallback (int requestCode, int resultCode, Intent data) {
        // Both the login code and the feed re-authorization code are handled the same way.
        // mFBSession must already exist here, since only login creates it. The status callback is
        // added before the result is forwarded, so the state change the result causes reaches
        // onSessionStateChange.
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
        {
            mFBSession.addCallback(mFBSessionStatusCallback);

            if (mCurrentActivity != null) // just for sanity, technically cannot be null
            {
                mFBSession.onActivityResult(mCurrentActivity, requestCode, resultCode, data);
            }
        }
        else if (requestCode == FB_FEED_REAUTH_ACTIVITY_CODE) {

            mFBSession.addCallback(mFBSessionStatusCallback);

            if (mCurrentActivity != null)
            {
                mFBSession.onActivityResult(mCurrentActivity, requestCode, resultCode, data);

            }
        }
    }

    /**
     * Presents a UI view to the user with the feed data to post
     *
     * @param context
     * @param feedName
     * @param caption
     * @param description
     * @param imageUrl
     * @param actions
     * @param linkURL
     * @param otherOptParams
     * @param listener
     * @throws InvalidParameterException
     */
    public void presentFeedDialog(final Context context, final String feedName, final String caption,
            final String description, final String imageUrl, final JSONArray actions, final String linkURL,
            Bundle otherOptParams, final SocialUtil.SocialResponseListener<String> listener)
                            throws InvalidParameterException
    {
        presentFeedDialog(context, null, feedName, caption, description, imageUrl, actions, linkURL, otherOptParams, listener);
    }

    /**
     * Presents a UI view to the user with the feed data to post
     *
     * @param context
     * @param friendSnUid
     * @param feedName
     * @param caption
     * @param description
     * @param imageUrl
     * @param actions
     * @param linkURL
     * @param otherOptParams
     * @param listener
     * @throws InvalidParameterException
     */
    public void presentFeedDialog (final Context context, final String friendSnUid, final String feedName,
                                final String caption, final String description, final String imageUrl,
                                final JSONArray actions, final String linkURL, Bundle otherOptParams, final SocialUtil.SocialResponseListener<String> listener)
    throws InvalidParameterException
    {

        //bundle of all request parameters / optional parameters
        if(otherOptParams == null) {
            // A bundle passed in by the caller is filled in place, so its entries from this call
            // stay in it afterwards.
            otherOptParams = new Bundle();
        }

        if (!TextUtils.isEmpty(friendSnUid)) {
            otherOptParams.putString(KEY_TO, friendSnUid);
        }

        // The name is provided in the parent / child feed.
        if (!TextUtils.isEmpty(feedName)) {
            otherOptParams.putString(KEY_NAME, feedName);
        }

        if (!TextUtils.isEmpty(caption)) {
            otherOptParams.putString(KEY_CAPTION, caption);
        }

        if (!TextUtils.isEmpty(description)){
            otherOptParams.putString(KEY_DESCRIPTION, description);
        }

        // The picture key is always set, with a fixed URL whenever imageUrl is empty.
        if (!TextUtils.isEmpty(imageUrl)) {
            otherOptParams.putString(KEY_PICTURE, imageUrl);
        } else {
            // if no picture is present, use a placeholder URL
            otherOptParams.putString(KEY_PICTURE, "https://www.publisher.example");
        }

        if ((actions != null) && (actions.length() > 0)) {
            // Actions go into the dialog as a JSON text string, for example
            // [{"name":"Play","link":"..."}], in the shape createFeedActionObject builds.
            otherOptParams.putString(KEY_ACTIONS, actions.toString());
        }

        if (!TextUtils.isEmpty(linkURL)) {
            otherOptParams.putString(KEY_LINK, linkURL);
        }

        presentFeedDialog(context, otherOptParams, listener);
    }

    /**
     * Presents a dialog which the user can interact with to publish or cancel the feed.
     *
     * @param context : the context which is serving as the viewcontroller of webdialog presenter
     * @param parameters : a map of the parameters for the feed dialog
     * @param listener : callback and response
     * @throws InvalidParameterException
     */
    public void presentFeedDialog(final Context context, Bundle parameters, final SocialUtil.SocialResponseListener<String> listener)
                                                    throws InvalidParameterException
    {
        if (listener == null)
        {
            Log.w(TAG, "presentFeedDialog: listener not available- no callbacks will be made");
        }

        // The session is checked before the context, so with neither one the caller gets the login
        // message. A null listener only produces a warning, and the dialog still shows.
        if (!hasValidSession()) {
            // ASSERT- need the user to log in at this point to be able to post to wall,
            // handle this.
            throw new InvalidParameterException("Need the user to log in before they can post to wall");
        }

        if (context == null) {
            throw new InvalidParameterException("Need a context to display a feed request dialog");
        }

        // parameters must not be null, because toString is called on it here and the builder reads
        // it below.
        Log.d(TAG, "parameters: " + parameters.toString());

        //Build the dialog
        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(context, mFBSession, parameters)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete(Bundle values, FacebookException error) {
                if (error != null) {
                    Log.d(TAG, "presentFeedDialog - Unable to post feed due to FB error: ", error);
                    if (listener != null) {
                        listener.onError(425, error.getMessage());
                    }

                } else {

                    // The post id is passed through as is, null included.
                    String postId = values.getString("post_id");
                    Log.d(TAG, "presentFeedDialog - Successfully completed publishNewsFeedDialog with postid: " + postId);
                    if (listener != null){
                        listener.onRequestComplete(postId);
                    }
                }
            }

        }).build();

        feedDialog.show();
    }

    /**
     * Allows a user to request suggested friends
     *
     * @param context
     * @param friends
     * @param message
     * @param text
     * @param optionalParameters
     * @param listener
     */
    public void presentRequestDialogWithSuggestedFriends (final Context context, final ArrayList<Friend> friends, final String message, final String text, Bundle optionalParameters,
        final SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
    throws InvalidParameterException {

        if(optionalParameters == null) {
            optionalParameters = new Bundle();
        }

        //build the list of friend uids suggested
        if (friends != null && friends.size() > 0) {
            StringBuilder snUids = new StringBuilder();
            for (Friend friend: friends) {
                snUids.append(',');
                snUids.append(friend.mSNUID);
            }

            // With friends whose uids are 11 and 22 the builder holds ",11,22", and dropping the
            // first character gives "11,22".
            optionalParameters.putString(KEY_SUGGESTIONS, snUids.toString().substring(1)); //skipping 1st char as it will always be a comma
        }

        // The message and notification text are put even when null, so both keys are always
        // present in the dialog parameters.
        optionalParameters.putString(KEY_MESSAGE, message);

        optionalParameters.putString(KEY_NOTIFICATION, text);

        presentRequestDialog(context, optionalParameters, listener);
    }

    /**
     * Allows a user to present the dialog to friends of his choice
     *
     * @param context
     * @param friends
     * @param message
     * @param text
     * @param optionalParameters
     * @param listener
     */
    public void presentRequestDialogToFriends (final Context context, final ArrayList<Friend> friends, final String message, final String text, Bundle optionalParameters,
            final SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
    throws InvalidParameterException {

        if(optionalParameters == null) {
            optionalParameters = new Bundle();
        }

        //build the list of recipient friend uids
        if (friends != null && friends.size() > 0) {
            StringBuilder snUids = new StringBuilder();
            for (Friend friend: friends) {
                snUids.append(',');
                snUids.append(friend.mSNUID);
            }

            // Same joining as for suggestions: uids 11 and 22 become "11,22". An empty or null
            // list leaves any "to" value the caller already put in place.
            optionalParameters.putString(KEY_TO, snUids.toString().substring(1)); //skipping 1st char as it will always be a comma
        }

        optionalParameters.putString(KEY_MESSAGE, message);

        optionalParameters.putString(KEY_NOTIFICATION, text);

        presentRequestDialog(context, optionalParameters, listener);
    }


    /**
     * Presents a UI view to the user with the request data to make a request
     * @param context
     * @param parameters
     * @param listener
     * @throws InvalidParameterException
     */
    public void presentRequestDialog (final Context context, Bundle parameters, final SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
    throws InvalidParameterException {
        if (listener == null)
        {
            Log.w(TAG, "presentRequestDialog: listener not available- no callbacks will be made");
        }

        if (!hasValidSession()) {
            // ASSERT- need the user to log in at this point to be able to post to wall,
            // handle this.
            throw new InvalidParameterException("Need the user to log in before they can post to wall");
        }

        if (context == null) {
            throw new InvalidParameterException("Need a context to display a feed request dialog");
        }

        // Only the presence of the key is checked. The request helpers above always put
        // KEY_MESSAGE, even when message is null, so a null message passes this check.
        if (!parameters.containsKey(KEY_MESSAGE)) {
            throw new InvalidParameterException("Need a 'Message' value to send a request");
        }

        //Build the dialog
        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder (context, mFBSession, parameters))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        if (error != null) {
                            Log.d(TAG, "presentRequestDialog - Unable to post feed due to FB error: ", error);
                            if (listener != null) {
                                listener.onError(425, error.getMessage());
                            }

                        } else {

                            // request is the request id value supplied, not what the response payload contains.
                            String requestId = values.getString("request");

                            Log.d(TAG, "presentRequestDialog - Successfully completed sendRequestDialog with requestId: " + requestId);

                            Log.d(TAG, "presentRequestDialog - Request sent to:  with keys: " + values.keySet() + " and values: " + values);

                            //gather the response
                            ArrayList<Friend> snUids = getSnuidsFromDialogResponse(values);

                            // The map always has exactly one entry, keyed by the request id, which
                            // may be null. Its list holds the recipients read from the dialog
                            // result.
                            HashMap<String, ArrayList<Friend>> response = new HashMap<String, ArrayList<Friend>> ();
                            response.put(requestId, snUids);

                            if (listener != null){
                                listener.onRequestComplete(response);
                            }
                        }
                    }
                }).build();

        requestsDialog.show();
    }

    /**
     *
     * Gets the list of friends in FQL.
     *
     * @param limit
     * @param offset
     * @param listener
     */
    public void getFriends(final Activity activity, final int limit, final int offset, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
    {
        Bundle params = new Bundle();
        // The first %d is the limit and the second the offset, so limit 50 and offset 100 give
        // "LIMIT 50 OFFSET 100". The next page is at offset plus limit.
        params.putString(QUERY, String.format(FQL_QUERY_FRIENDS, limit, offset));

    Request request = new Request(mFBSession, "fql", params, HttpMethod.GET, new Request.Callback() {
        public void onCompleted(Response response) {

            FacebookRequestError error = response.getError();

            if (error != null)
            {
                Log.e(TAG, "getFriends - Unable to fetch friends due to FB error: " + error.getErrorMessage());

                listener.onError(429, error.getErrorMessage());

            } else {

                //get response data
                GraphObject gobj = response.getGraphObjectAs(GraphObject.class);

                //parse into usable objects
                JSONArray data = (JSONArray) gobj.getProperty(DATA);
                GraphObjectList<GraphUser> users = null;

                if (data != null) {
                    users = GraphObject.Factory.createList(data, GraphUser.class); //every data object in FQL will be in the format of user.
                }

                Log.d(TAG, " response: " + response);

                // check the list of users returned
                if (users == null || users.isEmpty())
                {
                    Log.e(TAG, "getFriends - Unable to fetch App using friends from FB");

                    // An empty page comes back through onError with 407, not as an empty list, so
                    // a caller paging through friends sees the end of the list as this error.
                    listener.onError(407, "Unable to get App using friends from FB");

                } else {
                    //loop through all users and add to Friends object
                    ListIterator<GraphUser> usersIterator = users.listIterator();
                    ArrayList<Friend> friendList = new ArrayList<Friend>(users.size());
                    GraphUser userObj = null;

                    while (usersIterator.hasNext()) {
                        userObj = usersIterator.next();

                        friendList.add(new Friend(null, userObj.getId(), userObj.getName(), userObj.getInnerJSONObject()));
                    }

                    Log.d(TAG, "getFriends - response: " + response.toString());

                    listener.onRequestComplete(friendList);
                }
            }
        }
    });

    // executeBatchAsync starts an AsyncTask, so the call is posted to the activity's UI thread
    // instead of running on the caller's thread.
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
            Request.executeBatchAsync(request);
        }
    });
    }

    /**
     *
     * Gets the list of app-using friends (using the app's paired auth) or non-app using
     *
     * @param appFriends
     * @param limit
     * @param offset
     * @param listener
     */
    public void getAppFriends(final Activity activity, boolean appFriends, final int limit, final int offset, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        Bundle params = new Bundle();
        // The two queries differ only in the is_app_user filter, and in last_name, which the
        // app-using query does not select.
        if (appFriends) {
            params.putString(QUERY, String.format(FQL_QUERY_APP_USING_FRIENDS, limit, offset));
        } else {
            params.putString(QUERY, String.format(FQL_QUERY_NON_APP_USING_FRIENDS, limit, offset));
        }

        Request request = new Request(mFBSession, "fql", params, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();

                if (error != null) {
                    Log.e(TAG, "getAppFriends - Unable to fetch friends due to FB error: " + error.getErrorMessage());

                    listener.onError(429, error.getErrorMessage());

                } else {

                    //get response data
                    GraphObject gobj = response.getGraphObjectAs(GraphObject.class);

                    //parse into usable objects
                    JSONArray data = (JSONArray) gobj.getProperty(DATA);
                    GraphObjectList<GraphUser> users = null;

                    if (data != null) {
                        users = GraphObject.Factory.createList(data, GraphUser.class); //every data object in FQL will be in the format of user.
                    }

                    Log.d(TAG, " response: " + response);

                    // check the list of users returned
                    if (users == null || users.isEmpty()) {
                        Log.e(TAG, "getAppFriends - Unable to fetch App using friends from FB");

                        listener.onError(407, "Unable to get App using friends from FB");

                    } else {
                        //loop through all users and add to Friends object
                        ListIterator<GraphUser> usersIterator = users.listIterator();
                        ArrayList<Friend> friendList = new ArrayList<Friend>(users.size());
                        GraphUser userObj = null;

                        while (usersIterator.hasNext()) {
                            userObj = usersIterator.next();

                            friendList.add(new Friend(null, userObj.getId(), userObj.getName(), userObj.getInnerJSONObject()));
                        }

                        Log.d(TAG, "getAppFriends - response: " + response.toString());

                        listener.onRequestComplete(friendList);
                    }
                }
            }
        });

        // Posted to the UI thread for the same reason as in getFriends.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Request.executeBatchAsync(request);
            }
        });
    }

    /**
     * Updates token and its expiry time in the shared prefs.
     *
     * @param fbAccessToken
     */
    private void setAccessTokenAndExp (String fbAccessToken, long fbAccessTokenExpTime) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // These keys must match those read in getAccessToken and getAccessTokenExpTime.
        editor.putString("access_token", fbAccessToken);
        editor.putLong("expires", fbAccessTokenExpTime);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * updates userId in the shared prefs.
     *
     * @param userId
     */
    private void setUserId (String userId) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // This key is also what getUserId reads, so the id from the graph and the one passed to
        // getInstance overwrite each other.
        editor.putString(ID, userId);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * updates userName  in the shared prefs.
     *
     * @param userName
     */
    private void setUserName (String userName) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(USER_NAME, userName);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Get the current access token that is stored
     * @return
     */
    public String getAccessToken () {
        return mPrefs.getString("access_token", null);
    }

    /**
     * Get the current access token exp time
     * @return
     */
    public long getAccessTokenExpTime () {
        return mPrefs.getLong("expires", 0);
    }

    /**
     * Get the current logged in user's id
     * @return
     */
    public String getUserId () {
        return mPrefs.getString(FacebookWrapper.ID, null);
    }

    /**
     * Get the current logged in users name
     * @return
     */
    public String getUserName () {
        return mPrefs.getString(FacebookWrapper.USER_NAME, null);
    }

    /**
     * convenience method to check whether there is an active session that can be used for publishing/user info fetch
     * @return
     */
    public boolean hasValidSession() {
        // A session that exists but is not opened, for example CLOSED, does not count as valid.
        return mFBSession != null && mFBSession.isOpened();
    }



    /***********************************************************
     * Facebook web helper methods
     *
     */


    /**
     * Gets the tracking data out of the query of an incoming URI
     *
     * @param uri
     * @return map of the query parameters, null if the uri has no query
     */
    public static HashMap<String, String> getTrackingParams(Uri uri) {

        String queryParams = null;
        HashMap<String, String> trackParams = null;

        if (uri != null) {

            queryParams = uri.getQuery();
            if (!TextUtils.isEmpty(queryParams)) {
                Log.d(TAG, "decoded track query params: " + queryParams);

                // Each pair is split at its first "=", so "k=x=y" gives key "k" and value "x=y",
                // and a pair without "=", such as "k", gives key "k" and an empty value.
                // When a key appears twice, the later value wins. For example
                // "a=1&request_ids=5,6" gives a=1 and request_ids=5,6.
                String[] keyValue = queryParams.split("&");
                int length = keyValue.length;

                trackParams = new HashMap<String, String>(length);

                for (int i=0;i<length;i++) {
                    String[] pair = keyValue[i].split("=", 2);
                    trackParams.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
            }
        }

        return trackParams;
    }

    /**
     * Extracts the request ids from the tracking data
     * @param trackingData
     * @return
     */
    public static String[] getRequestIds(HashMap<String, String> trackingData)
    {
        String[] requestIds = null;
        String rawData = null;

        // The result is null unless "request_ids" is present. A value of "5,6" gives ["5","6"].
        if (trackingData != null && trackingData.size() >= 1 && trackingData.containsKey("request_ids"))
        {
            rawData = trackingData.get("request_ids");
            requestIds = rawData.split(",");
        }

        return requestIds;
    }

    /**
     * simple method to construct the JSONObject to send an action link in the open graph post
     *
     * @param linkText
     * @param linkURL
     * @return
     */
    public static JSONObject createFeedActionObject(String linkText, String linkURL) {

        JSONObject action = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null text or URL is left
            // out of the action object.
            action.put(KEY_NAME, linkText);
            action.put(KEY_LINK, linkURL);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return action;
    }

    /**
     * Gather the values for the SNUIDs from the parsed values in the response in onComplete method
     * @param values
     * @return
     */
    private ArrayList<Friend> getSnuidsFromDialogResponse (Bundle values) {

        //get all keys in the values
        Set<String> keys = values.keySet();
        ArrayList<Friend> toList = new ArrayList<Friend>();
        for (String key: keys) {

            Log.d(TAG, "Key: " + key);

            //required SNUID keys start with 'to'
            if (key.startsWith("to")) {
                Log.e(TAG, values.getString(key));
                //create a friend object and link into the list.
                toList.add(new Friend(null, values.getString(key)));
            }
        }

        return toList;
    }

    private Session mFBSession;
    private final FBTokenCache mFBTokenCache;
    private Activity mCurrentActivity;
    private SocialUtil.SocialResponseListener<Integer> mLoginListener;
    private final SessionStatusCallback mFBSessionStatusCallback;
    private boolean pendingPublishReauthorization = false;

    private class SessionStatusCallback implements Session.StatusCallback
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            onSessionStateChange(session, state, exception);
        }
    }

    /**
     * This is the single entry point for every session state change. An opened state stores the
     * token and fires any waiting permission listener. Only the plain OPENED state, reached on a
     * fresh login and not on OPENED_TOKEN_UPDATED, triggers the user info fetch that answers the
     * login listener.
     */
    private void onSessionStateChange(Session fbSession, SessionState state, Exception exception) {
        // Check whether the user has logged in, if so perform the following steps.
        if(state.isOpened()) {

            String token = fbSession.getAccessToken();
            Date expires = fbSession.getExpirationDate();

            if (token != null && expires != null) {
                // We save the token exp time and access token.  This call into the
                // shared preferences to save the session information.
                this.setAccessTokenAndExp(token, expires.getTime());
                // hand the token on to the listeners that keep it, such as the user session
                if (mTokenUpdateListeners != null) {
                    for (FaceBookTokenUpdateListener tokenUpdateListener : mTokenUpdateListeners) {
                        tokenUpdateListener.onTokenUpdated(token, expires.getTime());
                    }
                }

                // If the caller had passed in a non-null listener and the state
                // of the Facebook is OPENED, as in user was successfully logged in
                // this will be the case for first activity of login for an application
                // but is not true for the initial logged in scenario, execute this code.
                if (state == SessionState.OPENED && mLoginListener != null) {
                    // Fetch the user info and call the mLoginListener with the results.
                    getUserInfo(mLoginListener);
                }

                // The caller had registered a listener waiting for a callback when the read permissions
                // are returned, go get the permissions and initiate a callback.
                if (sReadPermissionsListener != null) {
                    // Return the permissions.
                    sReadPermissionsListener.onRequestComplete(getPermissions(fbSession));
                    // Clear the listener, this is only valid through a single transaction.
                    sReadPermissionsListener = null;
                }

                // The caller had registered a listener waiting for a callback when the write permissions
                // are returned, go get the permissions and initiate a callback.
                if (sPublishPermissionsListener != null) {
                    // Return the permissions.
                    sPublishPermissionsListener.onRequestComplete(getPermissions(fbSession));
                    // Clear the listener, this is only valid through a single transaction.
                    sPublishPermissionsListener = null;
                }
            }
        }
        else
        {
            // session logout/revoked activities go here
            // so issue a callback since the client activity controller list may need
            // to be updated
            if (mLoginListener != null && exception != null) {

                // A non-opened state is reported only when there is both a login listener and an
                // exception. Dropping the session afterwards makes the next login restore or build
                // a new one instead of reusing the failed one.
                mLoginListener.onError(0, exception.getMessage());
                mFBSession = null;
            }
        }

        // If there is a pending tracker for publish re-authorization go ahead and pass
        // through only if the re-authorization was completed.
        if (pendingPublishReauthorization &&
                state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            pendingPublishReauthorization = false;
            publishFeedImpl();
        }
    }

    /**
     * The post goes to "me/feed", or to "<to>/feed" when the parameters carry a recipient, for
     * example "42/feed". The stored parameters and listener are cleared after the response,
     * whatever its outcome.
     */
    private void publishFeedImpl() {
        // Check incase there is a feed parameters set and a request listener registered.
        if ((mFeedParameters != null) && (mFeedListener != null)) {
            // Selected friend, if any is set accordingly.
            String fbFeedURL = "me/feed";
            String toFriend = mFeedParameters.getString(FacebookWrapper.KEY_TO);
            if (mFeedParameters.getString(FacebookWrapper.KEY_TO) != null) {
                fbFeedURL = (toFriend + "/" + "feed");
            }
            // Launch a request asynchronously
            Request request = new Request(mFBSession,
                                        fbFeedURL,
                                        mFeedParameters,
                                        HttpMethod.POST,
                                        new Request.Callback() {
                  public void onCompleted(Response response) {

                      FacebookRequestError error = response.getError();
                      if (error != null) {
                          // Here the listener gets the platform's own error code, while the other
                          // methods pass fixed codes such as 407 or 429.
                          mFeedListener.onError(error.getErrorCode(), error.getErrorMessage());
                      } else {
                          JSONObject innerJSONObject = response.getGraphObject().getInnerJSONObject();
                          String postId = null;
                          try {
                              postId = innerJSONObject.getString("id");
                          } catch (JSONException e1) {
                              Log.e(TAG, "JSON error " + e1.getMessage());
                              // A success response without an "id" is reported as 429 and the
                              // pending state is reset before returning.
                              mFeedListener.onError(429, "Unable to parse Feeed post response");

                              mFeedListener = null;
                              mFeedParameters = null;
                              pendingPublishReauthorization = false;
                              return;
                          }
                          Log.e(TAG, "presentFeedDialog postId is " + postId);
                      }
                      mFeedListener = null;
                      mFeedParameters = null;
                      pendingPublishReauthorization = false;
                  }
              });
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
            else {
                // When publishFeedImpl is invoked without a listener set or parameters set, reset them
                Log.e(TAG, "publishFeedImpl - Missing mandatory feed post parameters and/or feed listener");
                // Without both parameters and a listener nothing is posted, and both fields are
                // reset so stale state is not used later.
                mFeedListener = null;
                mFeedParameters = null;
            }
    }

    private SocialUtil.SocialResponseListener<ArrayList<Friend>> mFeedListener;
    private Bundle mFeedParameters;

    /**
     * Make a call to Facebook using the new graph API to request new read permissions.
     * @param context : the activity used for the permissions request
     * @param permissions : the additional permissions needed
     * @param listener : on success, gives a JSONArray of the session's permissions as the response.
     */
    public static void requestNewReadPermissions(Activity context, List<String> permissions,
                SocialUtil.SocialResponseListener<JSONArray> listener) {
        // Get an instance of the active session.
        Session activeSession = Session.getActiveSession();
        // Save a reference to the listener.
        sReadPermissionsListener = listener;
        // Request the new permissions.
        Session.NewPermissionsRequest permissionsRequest =
            new Session.NewPermissionsRequest(context, permissions);
        activeSession.requestNewReadPermissions(permissionsRequest);
    }

    /**
     * Make a call to Facebook using the new graph API to request new publish permissions.
     * @param context : the activity used for the permissions request
     * @param permissions : the additional permissions needed
     * @param listener : on success, gives a JSONArray of the session's permissions as the response.
     */
    public static void requestNewPublishPermissions(Activity context, List<String> permissions,
                MiSocial.DefaultAudience audience, SocialUtil.SocialResponseListener<JSONArray> listener) {
        // Get an instance of the active session.
        Session activeSession = Session.getActiveSession();
        // Save a reference to the listener.
        sPublishPermissionsListener = listener;
        // NONE is kept for any audience value other than the three mapped here. audience must not
        // be null, because switching on a null enum throws.
        SessionDefaultAudience fbAudience = SessionDefaultAudience.NONE;
        switch(audience) {
        case ONLY_ME:
            fbAudience = SessionDefaultAudience.ONLY_ME;
            break;
        case FRIENDS:
            fbAudience = SessionDefaultAudience.FRIENDS;
            break;
        case EVERYONE:
            fbAudience = SessionDefaultAudience.EVERYONE;
            break;
        default:
            // Any other value keeps NONE.
            break;
        }

        // Request the new permissions.
        Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(context, permissions);
        permissionsRequest.setDefaultAudience(fbAudience);
        activeSession.requestNewPublishPermissions(permissionsRequest);
    }

    /**
     * PRIVATE METHOD: get permissions from an instance of the active session.
     */
    private static JSONArray getPermissions(Session fbSession) {
        // The permission strings are copied in the order the session returns them.
        List<String> permissions = fbSession.getPermissions();
        JSONArray permissionArray = new JSONArray();
        for (String permission : permissions) {
            permissionArray.put(permission);
        }
        return permissionArray;
    }

    /**
     * PRIVATE METHOD: used to determine whether permissions has already been granted to the app.
     */
    private static boolean permissionsAlreadyGranted(List<String> permissions) {
        // Get an instance of the active session.
        Session activeSession = Session.getActiveSession();
        // An empty permissions list gives true, since containsAll of an empty list is always true.
        List<String> currentPermissions = activeSession.getPermissions();
        // Check if the current permissions includes all of the passed in permissions
        return currentPermissions.containsAll(permissions);
    }

    ///////////////////////////////////////////////////////
    // Facebook like.
    ///////////////////////////////////////////////////////
    public static void like(final Activity activity, String objectID, Bundle params, final SocialUtil.SocialResponseListener<Boolean> listener) {
        // Success and failure callback.
        Request.Callback callback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                } else {
                    // Any response without an error counts as success and is reported as true.
                    listener.onRequestComplete(true);
                }
            }
        };
        // Create the request wrapper: a like is a POST to the object's likes.
        final Request fbRequest = new Request(Session.getActiveSession(), String.format("%s/likes", objectID), null, HttpMethod.POST, callback);
        // Set the parameter.
        fbRequest.setParameters(params);
        // Post this in the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Request.executeBatchAsync(fbRequest);
            }
        });
    }
}
