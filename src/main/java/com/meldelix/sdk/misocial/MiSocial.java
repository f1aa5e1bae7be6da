package com.meldelix.sdk.misocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.meldelix.api.Zids;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.GooglePlayUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.snwrappers.FacebookWrapper;
import com.meldelix.sdk.snwrappers.delegates.AnonymousDelegate;
import com.meldelix.sdk.snwrappers.delegates.FacebookDelegate;
import com.meldelix.sdk.snwrappers.delegates.GooglePlayDelegate;
import com.meldelix.sdk.snwrappers.delegates.SocialNetworkDelegate;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * MiSocial is the SDK class that is initialized in the game. The initialized instance
 * of this class is responsible for connecting to the sns, keeping session information and all other tasks useful 
 * for making calls to the sn.
 *
 * To use sn through this sdk, this class needs to be initialized with a valid ZLiveAppId for the game.
 *
 * EXAMPLES
 * MiSocial.initialize(appContext, "YOUR_ZLIVE_APP_ID");
 * To connect:
 * MiSocial.connectToSN(activity, SNID.Facebook, appId, callback)
 * 
 * MiSocial wraps the app's access to sn networks. Games connect to SNs through the MiSocial interface
 * 
 */

public class MiSocial {
	
	static final String DAPI_SESSION_KEY_ZID = "key_zid";
	static final String DAPI_SESSION_KEY_SNUID = "key_snuid";
	static final String DAPI_SESSION_KEY_HASH = "hash";
	static final String DAPI_SESSION_KEY_HASH_EXPIRES = "hash_expiry";
	
	
	private static final String TAG = "MiSocial";

	private static MiSocial sMiSocialInstance = null;
	
	private final Context mContext;
	
	private final String mZLiveAppId;
	
	private final Cache mCache;
	
	private final UserSessionManager mSessionManager;
	
	private SocialNetworkDelegate mSocialNetworkDelegate;
	
  /**
   * These request codes must stay distinct from each other. handleActivityResult forwards every
   * result code it receives to the current delegate, so the game's own request codes should not
   * reuse these values.
   */
  public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
  public static final int REQUEST_CODE_RESOLVE_CONNECTION_ERROR = 1002;
  public static final int REQUEST_CODE_ERROR_DIALOG = 1003;
  public static final int REQUEST_CODE_SHOW_ACHIEVEMENTS = 1004;
	
	/**
	 * Constant to be used as a key into the optionalArgs bundle passed with the sendRequest to facebook
	 * If the value set for this key is YES, frictionless calls are used to make invites to friends who
	 * authorize the appid
	 */
	public static final String FRICTIONLESS_KEY = "frictionless";
	
	/**
	 * Constant to be used as a key into the optionalArgs bundle passed with connectToSN
	 * for the permissions to be asked of the user
	 */
	public static final String PERMISSIONS_KEY = "permissions";
	
	/**
	 * Constant to be used as a key into the optionalArgs bundle passed with getFriendsOnSN calls which asks MiSocial to return suggested friends as part of the
	 * getFriendsOnSN call (if the sn supports returning such friends)
	 *	The optional param is enabled by setting its value to YES AND the useSuggestedFriends paramter set to YES
	 */
	public static final String USE_SUGGESTED_FRIENDS = "useSuggestedFriends";
	
	/**
	 * The default maximum number of friend users to return
	 */
	public static final int DEFAULT_FRIENDS_LIMIT = 50;
	
	
	/**
	 * The numeric values are fixed at 0, 10, 20 and 30. getValue is package-private, so only code
	 * in this package reads them.
	 */
	public enum DefaultAudience {
    NONE    (0),
    ONLY_ME (10), 
    FRIENDS (20), 
    EVERYONE(30);
    
    private int value;
    private DefaultAudience(int theValue) {
      this.value = theValue;
    }
    
    int getValue() {
      return value;
    }
  };
	
	/**
	 * Accessor method to get the ZLiveAppId that this MiSocial instance is initialized with
	 * 
	 * @return The ZLiveAppId used to initialize MiSocial
	 */
	public String getZLiveAppId() {
	  return mZLiveAppId;
	}
	
	/**
	 * Accessor method to the socialNetworkDelegate that handles the communication with SN
	 * This is an inner class object that handles connecting with the sn
	 * and all social network related requests.
	 * 
	 * @return the social network delegate handling the sn connection
	 */
	public SocialNetworkDelegate getSocialNetworkDelegate() {
		// No delegate exists until connectToSN has run once. Every method that goes through here
		// throws IllegalStateException before the first connect, including isConnectedToSN, which
		// does not return false in that case.
		if (mSocialNetworkDelegate == null) {
			throw new IllegalStateException("SocialNetworkDelegate is not intialized");
		}
		return mSocialNetworkDelegate;
	}
	
	/**
	 * Private init method - based on the snid of the sn,
	 * the appropriate forwarding class is instantiated. MiSocial will forward all sn calls
	 * to this class
	 * 
	 * @param activity The activity used to in the connection process
	 * @param snid The snid of the sn being connected to
	 */
	private void initializeSocialNetworkDelegate(Activity activity, SNID snid) {
		// A null snid throws NullPointerException from the switch. An unknown snid throws before
		// assignment. In both cases the previous delegate stays in place.
		switch(snid) {
		
			case Facebook:
				mSocialNetworkDelegate = new FacebookDelegate(activity, mContext, mSessionManager, mCache);
				break;
			case GooglePlay:
			  mSocialNetworkDelegate = new GooglePlayDelegate(activity, mContext, mSessionManager, mCache);
			  break;
			case Anonymous:
				mSocialNetworkDelegate = new AnonymousDelegate(activity, mContext, mSessionManager, mCache);
				break;
			default:
				Log.e(TAG, "Unknown SN");
				throw new InvalidParameterException("Unknown SN id " + snid);
		}
	}
	
  /**
   * Constructor for the MiSocial objects
   * 
   * @param ctx
   * @param zLiveAppId
   * @throws InvalidParameterException
   */
	private MiSocial(Context ctx, String zLiveAppId) throws InvalidParameterException {
		// The application context is kept instead of ctx, so the static singleton does not hold on
		// to an Activity.
		mContext = ctx.getApplicationContext();
		mZLiveAppId = zLiveAppId;
		mSessionManager = UserSessionManager.getInstance(mContext);
		mCache = Cache.getSharedInstance(mContext);
	}
	
	/**
	 * Init method based on Singleton design pattern
	 * 
	 * @param ctx the context of the game using MiSocial
	 * @param zLiveAppId The ZLiveAppId of the game using MiSocial
	 * 
	 * @throws InvalidParameterException
	 */
	public synchronized static void initialize(Context ctx, String zLiveAppId) throws InvalidParameterException {
		if (ctx == null) {
			throw new InvalidParameterException("Context is required for registering game with MiSocial");
		}
		
		if (TextUtils.isEmpty(zLiveAppId)) {
			throw new InvalidParameterException("ZLiveAppId is required for registering game with MiSocial");
		}
		
		// Only the first successful call creates the instance. Later calls with a different
		// context or ZLiveAppId pass the checks and are then ignored, so the first ZLiveAppId
		// stays in use.
		if (sMiSocialInstance == null) {
			sMiSocialInstance = new MiSocial(ctx, zLiveAppId);
		}
	}
	
	/**
	 * Returns true if miSocial was initialized
	 * 
	 * @return true if miSocial is initialized
	 */
	public static boolean isInitialized() {
		return sMiSocialInstance != null;
	}
	
	
  /**
   * Method to get the singleton instance of the MiSocial class
   *
   * @return The instance of the MiSocial class
   * @throws InvalidParameterException
   */
	public synchronized static MiSocial getInstance() throws InvalidParameterException {
		// This throws InvalidParameterException, while checkInitialized throws
		// IllegalStateException for the same condition. Callers catching one will not catch the
		// other.
		if (sMiSocialInstance == null) {
			throw new InvalidParameterException("miSocial isn't initialized");
		}
		return sMiSocialInstance;
	}
	
	/**
	 * Returns whether the user is currently connected to the sn or not
	 * 
	 * @return	true if the user is connected to the sn, 
	 * false if the user is not connected to a sn
	 */
	public static boolean isConnectedToSN() {
		checkInitialized();
		return sMiSocialInstance.getSocialNetworkDelegate().isConnected();
	}
	
	/**
	 * Connect to the sn using defaults.
	 * 
	 * This is an convenience method which has the same functionality as connectToSN() with a null optionalArgs bundle.
	 * 
	 * 
	 * @param activity	The activity corresponding to this app. The value needs to be a non null
	 * 		
	 * @param snid	The id of the sn to connect to
	 * @param appId The appId (For instance FB appId for facebook) for connecting to the sn.
	 * @param listener The callback delegate for passing back "returnStatus" int and "error" string to the caller.
	 * 
	 * @throws InvalidParameterException
	 *
	 */
	public static void connectToSN(Activity activity, SNID snid, final String appId, final SocialResponseListener<String> listener) 
	throws InvalidParameterException {
		
		connectToSN(activity, snid, appId, null, listener);
	}
	
	/**
   * Connect to the sn using defaults
   * An optional bundle needs to be passed for advanced sn settings like scopes, pictures to be picked
   * For instance, for Facebook, read permissions that are needed by a user need to be
   * passed in the optionalArgs bundle along with the Key PERMISSIONS_KEY.
   * An example of this is:
   * <code><pre>
   * optionalArgs.putStringArray(MiSocial.PERMISSIONS_KEY, readPermissionsToBeAsked);
   * </pre></code>
   * 
   * @param activity The activity corresponding to this app. The value needs to be a non null
   * @param snid The id of the sn to connect to
   * @param appId The appId (For instance FB appId for facebook) for connecting to the sn.
   * @param optionalArgs Additional arguments that need to be passed to init the sn. If nothing is specified, this bundle can be null
   * @param listener The callback delegate for passing back "returnStatus" int and "error" string to the caller.
   * 
   * @throws InvalidParameterException
   *
   */
	public static void connectToSN(final Activity activity, final SNID snid, 
	    final String appId, final Bundle optionalArgs, 
	    final SocialResponseListener<String> listener) 
	        throws InvalidParameterException {
		
		if (activity == null) {
			throw new InvalidParameterException("Activity can't be null");
		}
		
		if (listener == null) {
			throw new InvalidParameterException("Listener required for callbacks");
		}
		
		if (TextUtils.isEmpty(appId)) {
			throw new InvalidParameterException("Valid appId required for connecting to sn");
		}
		checkInitialized();
		
    // Init the sn delegate to connect with
    sMiSocialInstance.initializeSocialNetworkDelegate(activity, snid);
    
    // The connect runs on the UI thread. The parameter checks and the delegate swap above happen
    // synchronously, so a bad argument throws to the caller and never reaches the listener.
    activity.runOnUiThread(new Runnable() {
      public void run() {    
        // Ask the sn proper to connect
        sMiSocialInstance.getSocialNetworkDelegate().connectToSN(appId, optionalArgs, listener);
      }
    });

	}
	
	/**
	 * This method needs to be called when there are any results from the activity containing the MiSocial fb/gplus flow.
	 * Usually when connecting to SN, an activity is started. That activity needs to implement the following method:
	 * 
	 *  public void onActivityResult(int requestCode, int resultCode, Intent data) {
   *   super.onActivityResult(requestCode, resultCode, data);
   *   MiSocial.handleActivityResult(requestCode, resultCode, data);
   *  }
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * 
	 * @throws IllegalStateException
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) 
	    throws IllegalStateException {
	  checkInitialized();
	  // This must come after connectToSN. Otherwise getSocialNetworkDelegate throws
	  // IllegalStateException. All request codes are forwarded, so the delegate decides which ones
	  // it handles.
	  sMiSocialInstance.getSocialNetworkDelegate()
	      .authorizeCallback(requestCode, resultCode, data);
	}
	
	
 /**
  * Disconnect from the sn and clear session information.
  * @deprecated
  * Use the disconnectFromSN(listener) instead
  * 
  * @param snid - not used
  * @param listener - callback when disconnect finishes
  * @throws InvalidParameterException
  */
	@Deprecated
	public static void disconnectFromSN(SNID snid, SocialResponseListener<Integer> listener) 
	    throws InvalidParameterException {
	  
	  // The snid is ignored. The disconnect goes to whichever delegate is current.
	  disconnectFromSN(listener);
	  
	}
	
	

  /**
   * Disconnect from the sn and clear session information.
   * 
   * @param listener - callback when disconnect finishes
   * 
   * @throws InvalidParameterException
   */
  public static void disconnectFromSN(SocialResponseListener<Integer> listener) 
      throws InvalidParameterException {
    
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    checkInitialized();
    
    // Ask the sn proper to disconnect
    sMiSocialInstance.getSocialNetworkDelegate().disconnectFromSN(listener);
    
  }
	
	

	/**
	 * Gets the list of the user's friends on the sn. The default number of friends returned
	 * from the sn is 50.
	 * 
	 * This is a convenience method which has the same functionality as getFriendsOnSN(activity, snid, limit, offset, listener)
	 * with a default limit and offset.
	 * 
	 * 
	 * @param snid  -	The snid for the sn being requested. The user must be connected
	 *  and registered before using facebook sn calls (Call with the connect method)
	 * @param listener - Callback handler for handling the return list of Friends from a call to the sn
	 * 
	 * @throws InvalidParameterException
	 */
	public static void getFriendsOnSN(Activity activity, SNID snid, SocialResponseListener<ArrayList<Friend>> listener) 
			throws InvalidParameterException {
		
		// The defaults are DEFAULT_FRIENDS_LIMIT (50) and offset 0. The activity argument is not
		// forwarded.
		getFriendsOnSN(activity, snid, DEFAULT_FRIENDS_LIMIT, 0, listener);
	}
	
	/**
	 *  
	 * Gets the list of the user's friends on the sn. The maximum number of friends returned
	 * from the sn is limited by the limit and offset parameters.
	 * 
	 * 
	 * @param snid  -	The snid for the sn being requested. The user must be connected
	 *  and registered before using facebook sn calls (Call with the connect method)
	 * @param limit	-	The maximum number of friends to return.
	 * @param offset -	The pagination offset to use for requesting the sn (if pagination 
	 * is supported by that sn). Default is 0
	 * @param listener - Callback handler for handling the return list of Friends from a call to the sn
	 * 
     * @throws InvalidParameterException
	 */
	public static void getFriendsOnSN(Activity activity, SNID snid, int limit, int offset, 
			final SocialResponseListener<ArrayList<Friend>> listener) 
			throws InvalidParameterException {
		
		if (listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		checkInitialized();
		// The snid is checked only against the session manager. The friends request itself goes to
		// the current delegate. A missing session is reported through listener.onError with status
		// 411 rather than thrown.
		if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, "User not connected to sn - call connect to SN with snid " + snid);
			return;
		}
		// If a session exists, for example one restored through setSessionMap, but connectToSN was
		// never called, getSocialNetworkDelegate throws IllegalStateException here.
		sMiSocialInstance.getSocialNetworkDelegate().getFriendsOnSN(limit, offset, listener);
	}
	
	
	/**
     * Gets the list of friends who have authorized the app from the sn - in other words, friends who have zids.
     *
     * This is a convenience method which has the same functionality as getAppUsingFriendsOnSN(activity, snid, limit, offset, listener)
     * with a default limit and offset.
     * 
     * 
     * @param activity The activity calling the sn. This activity needs to implement the following method
     * to support fb connections:
     * <code>
     * <pre>
     *  public void onActivityResult(int requestCode, int resultCode, Intent data) {
     *   super.onActivityResult(requestCode, resultCode, data);
     *   MiSocial.handleActivityResult(requestCode, resultCode, data);
     *  }
     *  </pre>
     *  </code>
     * @param snid  - The snid for the sn being requested. The user must be connected
     *  and registered before using facebook sn calls (Call with the connect to SN method)
     * @param listener - Callback handler for handling the return list of Friends from a call to the sn
     * 
     * @throws InvalidParameterException
     */
	public static void getAppUsingFriendsOnSN(Activity activity, SNID snid, SocialResponseListener<ArrayList<Friend>> listener) 
			throws InvalidParameterException {
		
		// The defaults are limit 50 and offset 0, the same as getFriendsOnSN.
		getAppUsingFriendsOnSN(activity, snid, DEFAULT_FRIENDS_LIMIT, 0, listener);
	}

	/**
	 * Gets the list of friends who have authorized the app from the sn - in other words, friends who have zids.
	 * 
	 * 
	 * @param activity The activity calling the sn. This activity needs to implement the following method
	 * to support fb connections:
	 * <code>
	 * <pre>
	 *  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 *   super.onActivityResult(requestCode, resultCode, data);
	 *   MiSocial.handleActivityResult(requestCode, resultCode, data);
	 *  }
	 *  </pre>
	 *  </code>
	 * @param snid  - The snid for the sn being requested. The user must be connected
	 *  and registered before using facebook sn calls (Call with the connect to SN method)
	 * @param limit	- The maximum number of friends to return.
	 * @param offset - The pagination offset to use for requesting the sn (if pagination 
	 * is supported by that sn). Default is 0	
	 * @param listener - Callback handler for handling the return list of Friends from a call to the sn
	 * 
	 * @throws InvalidParameterException
	 */
	public static void getAppUsingFriendsOnSN(Activity activity, SNID snid, 
			int limit, int offset, 
			final SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		
		if (listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		checkInitialized();
		// As in getFriendsOnSN, a missing session is reported as error 411 through the listener,
		// not thrown.
		if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, "User not connected to sn - call connect to SN with snid " + snid);
			return;
		}
		
		sMiSocialInstance.getSocialNetworkDelegate().getAppUsingFriendsOnSN(limit, offset, listener);
		
	}

	/**
	 * Gets the list of friends retrieved from the sn - in other words, friends who have not played the game
	 * 
	 * This is a convenience method which has the same functionality as getNonAppUsingFriendsOnSN(activity, snid, limit, offset, listener)
	 * with a default limit and offset.
	 * 
	 * 
	 * @param activity The activity calling the sn. This activity needs to implement the following method
	 * to support fb connections:
	 * <code>
	 * <pre>
	 *  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 *   super.onActivityResult(requestCode, resultCode, data);
	 *   MiSocial.handleActivityResult(requestCode, resultCode, data);
	 *  }
	 *  </pre>
	 *  </code>
	 * @param snid  - The snid for the sn being requested. The user must be connected
	 *  and registered before using facebook sn calls (Call with the connect to SN method)
	 * @param listener - Callback handler for handling the return list of Friends from a call to the sn
	 * 
	 * @throws InvalidParameterException
	 */
	public static void getNonAppUsingFriendsOnSN(Activity activity, 
			SNID snid, final SocialResponseListener<ArrayList<Friend>> listener) 
			throws InvalidParameterException {
		// The defaults are limit 50 and offset 0.
		getNonAppUsingFriendsOnSN(activity, snid, DEFAULT_FRIENDS_LIMIT, 0, listener);
	}
	
	/**
	 * Gets the list of friends retrieved from the sn - in other words, friends who have not played the game
	 * 
	 * 
	 * @param activity The activity calling the sn. This activity needs to implement the following method
	 * to support fb connections:
	 * <code>
	 * <pre>
	 *  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 *   super.onActivityResult(requestCode, resultCode, data);
	 *   MiSocial.handleActivityResult(requestCode, resultCode, data);
	 *  }
	 *  </pre>
	 *  </code>
	 * @param snid  - The snid for the sn being requested. The user must be connected
	 *  and registered before using facebook sn calls (Call with the connect to SN method)
	 * @param limit	- The maximum number of friends to return.
	 * @param offset - The pagination offset to use for requesting the sn (if pagination 
	 * is supported by that sn). Default is 0	
	 * @param listener - Callback handler for handling the return list of Friends from a call to the sn
	 * 
	 * @throws InvalidParameterException
	 */
	public static void getNonAppUsingFriendsOnSN(Activity activity,
			SNID snid, int limit, int offset, 
			final SocialResponseListener<ArrayList<Friend>> listener) 
			throws InvalidParameterException {
		
		if (listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		checkInitialized();
		// As in getFriendsOnSN, a missing session is reported as error 411 through the listener,
		// not thrown.
		if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, "User not connected to sn - call connect to SN with snid " + snid);
			return;
		}
		
		sMiSocialInstance.getSocialNetworkDelegate().getNonAppUsingFriendsOnSN(limit, offset, listener);
	}
	
	
	
	/**
	 * This method sends up a request dialog to the user's sn allowing him/her to choose friends 
  * to whom they can send invites/requests. Send request to facebook friends
  * 
	 * @param snid - not used
	 * @param friendSnUids The snuids of the Friends to whom the request needs to be sent.
	 * @param optionalArgs Additional arguments that need to be passed to create the sn request.
	 * @param listener The callback delegate for passing back "request_id" and a map of friends sent 
	 * the request to the caller.
	 * 
   * @deprecated use sendRequestToFriendsWithSnuids(activity, friendSnUids, message, description, optionalArgs, listener)
	 * 
	 * @throws InvalidParameterException
	 */
	@Deprecated
	public static void sendRequestToFriendsWithSnuids(final Activity activity, SNID snid, final JSONArray friendSnUids, 
			final String message, final String description, final Bundle optionalArgs, 
			final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) 
			throws InvalidParameterException {
	  // The snid is ignored. The request goes to the current delegate.
	  sendRequestToFriendsWithSnuids(activity, friendSnUids, message, description, optionalArgs, listener);
	}
  
  /**
   * This method sends up a request dialog to the user's sn allowing him/her to choose friends 
   * to whom they can send invites/requests. Send request to facebook friends
   * 
   * @param activity The activity from which the request dialog should be launched. This needs to be a non null value
   * @param friendSnUids The snuids of the Friends to whom the request needs to be sent.
   * @param optionalArgs Additional arguments that need to be passed to create the sn request.
   * @param listener The callback delegate for passing back "request_id" and a map of friends sent 
   * the request to the caller.
   * 
   * @throws InvalidParameterException
   */
  public static void sendRequestToFriendsWithSnuids(final Activity activity, final JSONArray friendSnUids, 
      final String message, final String description, final Bundle optionalArgs, 
      final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) 
      throws InvalidParameterException {
    
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    
    if (activity == null) {
      throw new InvalidParameterException("activity required to display the dialog for sending requests");
    }
    
    // The snuid array must hold at least one entry. An empty array is rejected here, not left to
    // the dialog.
    if (friendSnUids == null || friendSnUids.length() == 0) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter friendZids");
    }
    
    if (TextUtils.isEmpty(message)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter message");
    }
    
    if (TextUtils.isEmpty(description)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter description");
    }
    checkInitialized();
    
    // The dialog is shown from the UI thread. linkURL-style extras and optionalArgs are not
    // checked and may be null.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        sMiSocialInstance.getSocialNetworkDelegate().sendRequestToFriendsWithSnuids(friendSnUids, message, 
            description, optionalArgs, listener);
      }
    });
  }
	
	
	
	/**
	 *  This method sends up a request dialog to the user's sn allowing him/her to publish feed
	 * @param activity The activity from which the request dialog should be launched. This needs to be a non null value
	 * @param snid - not used
	 * @param feedName The name of the feed message to be displayed on the user's timeline
	 * @param caption The caption of the feed to be displayed on the user's timeline
	 * @param description Parameter required by some sns - description of the feed to be published.
	 * @param linkURL The link referenced when the user clicks on the feed.
	 * @param optionalArgs Additional arguments that need to be passed to create the sn request.
	 * @param listener The callback delegate for passing back the result of the publish
	 * @deprecated Use publishFeedOnSN(activity, feedName, caption, description, linkURL, optionalArgs, listener);

	 * @throws InvalidParameterException
	 */
	@Deprecated
	public static void publishFeedOnSN(final Activity activity, SNID snid, final String feedName, 
	    final String caption, final String description, final String linkURL, 
	    final Bundle optionalArgs, final SocialResponseListener<String> listener) 
	        throws InvalidParameterException {
	    // The snid is ignored. The feed goes to the current delegate.
	    publishFeedOnSN(activity, feedName, caption, description, linkURL, optionalArgs, listener);
	}
	
  /**
   *  This method sends up a request dialog to the user's sn allowing him/her to publish feed
   * @param activity The activity from which the request dialog should be launched. This needs to be a non null value
   * @param feedName The name of the feed message to be displayed on the user's timeline
   * @param caption The caption of the feed to be displayed on the user's timeline
   * @param description Parameter required by some sns - description of the feed to be published.
   * @param linkURL The link referenced when the user clicks on the feed.
   * @param optionalArgs Additional arguments that need to be passed to create the sn request.
   * @param listener The callback delegate for passing back the result of the publish
   * 
   * @throws InvalidParameterException
   */
  public static void publishFeedOnSN(final Activity activity, final String feedName, 
      final String caption, final String description, final String linkURL, 
      final Bundle optionalArgs, final SocialResponseListener<String> listener) 
          throws InvalidParameterException {
    
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    
    if (activity == null) {
      throw new InvalidParameterException("activity required to display the dialog for publishing feed");
    }
    
    if (TextUtils.isEmpty(feedName)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter feedName");
    }
    
    if (TextUtils.isEmpty(caption)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter caption");
    }
    
    if (TextUtils.isEmpty(description)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter description");
    }
    checkInitialized();
    
    // linkURL and optionalArgs are passed through unchecked. Only the name, caption and
    // description must be non-empty.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        sMiSocialInstance.getSocialNetworkDelegate().publishFeedOnSN(feedName, caption, description, linkURL, optionalArgs, listener);
      }
    });
    
  }
	
	
	
  /**
   * Sends an publish a feed request to a sn - posts a feed on the wall of a particular friend
   * Publish feed to facebook friends friend by sn id
   * @deprecated Use publishFeedWithSnuidOnSN(activity, friendSnuid, feedName, caption, description, linkURL, optionalArgs, listener) instead
   * 
   * @param activity The activity from which the request dialog should be launched. This needs to be a non null value
   * 
   * @param snid - not used
   * @param friendSnuid
   * @param feedName
   * @param caption
   * @param description
   * @param linkURL
   * @param optionalArgs - bundle to pass to sn.
   * @param listener
   * 
   * @throws InvalidParameterException
   */
  @Deprecated
  public static void publishFeedWithSnuidOnSN(final Activity activity, SNID snid, final String friendSnuid, 
      final String feedName, final String caption, final String description, final String linkURL, 
      final Bundle optionalArgs, final SocialResponseListener<String> listener) 
          throws InvalidParameterException {
    
    // The snid is ignored.
    publishFeedWithSnuidOnSN(activity, friendSnuid, feedName, caption, description, linkURL, optionalArgs, listener);
  }
	
  /**
   * Sends an publish a feed request to a sn - posts a feed on the wall of a particular friend
   * Publish feed to facebook friends friend by sn id
   * 
   * @param activity The activity from which the request dialog should be launched. This needs to be a non null value
   * 
   * @param friendSnuid
   * @param feedName
   * @param caption
   * @param description
   * @param linkURL
   * @param optionalArgs - bundle to pass to sn.
   * @param listener
   * 
   * @throws InvalidParameterException
   */
  public static void publishFeedWithSnuidOnSN(final Activity activity, final String friendSnuid, 
      final String feedName, final String caption, final String description, final String linkURL, 
      final Bundle optionalArgs, final SocialResponseListener<String> listener) 
          throws InvalidParameterException {
    
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    
    if (activity == null) {
      throw new InvalidParameterException("activity required to display the dialog for publishing feed");
    }
    
    // The friend's snuid must be non-empty. linkURL and optionalArgs may be null.
    if (TextUtils.isEmpty(friendSnuid)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter friendZid");
    }
    
    if (TextUtils.isEmpty(feedName)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter feedName");
    }
    
    if (TextUtils.isEmpty(caption)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter caption");
    }
    
    if (TextUtils.isEmpty(description)) {
      throw new InvalidParameterException("sendRequest: Invalid input missing parameter description");
    }
    checkInitialized();
    
    activity.runOnUiThread(new Runnable() {
      public void run() {
        sMiSocialInstance.getSocialNetworkDelegate().publishFeedWithSnuidOnSN(friendSnuid, feedName, caption, 
            description, linkURL, optionalArgs, listener);
      }
    });
    
  }
	
  /**
   * Fetches a list of friends request to which have been recently sent
   * This gets the list of friends which a user has recently made invites to
   * 
   * @param snid
   * 
   * -return an array of friends who have been recently sent invites to with respect to the snid passed in.
   * 		Each friend is guaranteed to have a valid snid. 
   * 		This is a subset of friends returned in the sn request callbacks
   * 		Returns null if there is no cache
   * 
   */
  public static ArrayList<Friend> getFriendsWithRecentlySentRequestsOnSN(SNID snid) {
    checkInitialized();
    // This returns null only when Cache.getSharedInstance gave null at construction. mCache is
    // final and is never reassigned afterwards.
    return (sMiSocialInstance.mCache == null) ? null : 
          sMiSocialInstance.mCache.recentRequestedFriendsForNetwork(snid);
  }
	
	/**
	 * 
	 * Fetches a list of friends request to which have been recently sent
	 * @param snid
	 * @param time
	 * 
	 * -return an array of friends who have been recently sent requests to with respect to the snid passed in.
	 * 		Each friend is guaranteed to have a valid snid. 
	 * 		This is a subset of friends returned in the sn request callbacks
	 * 		Returns null if there is no cache
	 * 
	 * 
	 */
	public static ArrayList<Friend> getFriendsWithRecentlySentRequestsOnSN(SNID snid, 
			long time) {
		checkInitialized();
		// time is passed to the cache unchanged. Its unit and meaning are defined by Cache.
		return (sMiSocialInstance.mCache == null) ? null : 
			sMiSocialInstance.mCache.recentRequestedFriendsForNetwork(snid, time);
	}
	
	
	
	/**
	 * Convenience method to get the last invite time to a particular friend.
	 * 
	 * -returns the time of the last request sent to the friend with the given snuid on the sn
	 * 
	 * 
	 */
	public static long lastInviteDateForFriend(SNID snid, String friendSNUID) {
		checkInitialized();
		// This returns whatever the cache reports for a friend that has no recorded request.
		return sMiSocialInstance.mCache.lastRequestTimeForFriend(snid, friendSNUID);
	}
	
	
	/**
	 * Like an object on Facebook!
	 * This convenience method posts a like to objectID, using the user specified in the activity 
	 * residing on the device
	 * 
	 * @param activity
	 * @param snid
	 * @param objectID
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public static void likeOnSN(final Activity activity, SNID snid, String objectID, 
			Bundle params, final SocialResponseListener<Boolean> listener) 
			throws InvalidParameterException {
		if (objectID == null) {
			throw new InvalidParameterException("Object ID can not be null");
		}
		if (listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		
		// Only Facebook is handled. GooglePlay and Anonymous fall through to the default case and
		// throw. This method does not call checkInitialized and does not use the delegate, so it
		// works without connectToSN.
		switch(snid) {
			case Facebook:
				Bundle fbParams;
				// A null params bundle is replaced with an empty one, so FacebookWrapper always
				// receives a non-null bundle.
				if (params != null) {
					fbParams = params;
				} else {
					fbParams = new Bundle();
				}
				FacebookWrapper.like(activity, objectID, fbParams, listener);
				break;
			case GooglePlay:
			case Anonymous:
			default:
				Log.e(TAG, "Unknown SN");
				throw new InvalidParameterException("Unknown SN id " + snid);
		}
	}
	
	
  public static void requestNewReadPermissions(Activity context, 
      JSONArray permissions,
      SocialResponseListener<JSONArray> listener) throws InvalidParameterException {
    
    if (permissions == null) {
      throw new InvalidParameterException("Permissions can't be null");
    }
    
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    
    // Null entries are skipped. The first entry that getString cannot read aborts the whole
    // request with InvalidParameterException, and nothing is sent. This path calls FacebookWrapper
    // directly, with no initialization or connection check.
    ArrayList<String> permissionList = new ArrayList<String>();
    if (permissions != null) {
      int len = permissions.length(); 
      for (int i=0; i < len; i++) {
        try {
          String permission = permissions.getString(i);
          if (permission != null) {
            permissionList.add(permission);
          }
        } catch (JSONException e) {
          throw new InvalidParameterException("Unable to parse JSON permissions");
        }
      }
    }
    FacebookWrapper.requestNewReadPermissions(context, permissionList, listener);
  }
  
  public static void requestNewPublishPermissions(Activity context, 
      JSONArray permissions, 
      DefaultAudience audience, 
      SocialResponseListener<JSONArray> listener) throws InvalidParameterException {
    
    if (permissions == null) {
      throw new InvalidParameterException("Permissions can't be null");
    }
    
    if (listener == null) {
      throw new InvalidParameterException("listener required for callbacks");
    }
    
    
    // This uses the same conversion as the read-permission request. The audience is passed through
    // unchecked and may be null.
    ArrayList<String> permissionList = new ArrayList<String>();
    if (permissions != null) {
      int len = permissions.length(); 
      for (int i=0; i < len; i++) {
        try {
        String permission = permissions.getString(i);
          if (permission != null) {
            permissionList.add(permission);
          }
        } catch (JSONException e) {
          throw new InvalidParameterException("Unable to parse JSON permissions");
        }
      }
    }
    
    FacebookWrapper.requestNewPublishPermissions(context, permissionList, audience, listener);
    
  }
	
	/**
	 * 
	 * @param snid - The snid of the sn being queried
	 * @param snUid - The uid for the user on that sn
	 * @param listener - The callback listener to call back when the call is complete - 
	 * 		if the call succeeds, the listener will be passed the ZID
	 * 
	 * @throws InvalidParameterException
	 */
	public static void getZidOnSN(SNID snid, String snUid, 
			final SocialResponseListener<String> listener) 
			throws InvalidParameterException {
		
		if (listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the user's zid");
		}
		checkInitialized();
		JSONArray snUids = new JSONArray();
		// A single snUid is wrapped in a one-element array, and only the first mapped friend is
		// used. snUid is not checked, so a null or empty value goes to the mapping call as is.
		snUids.put(snUid);
		
		Zids.getSharedInstance(sMiSocialInstance.mContext, 
        sMiSocialInstance.mZLiveAppId)
				.map(snid, snUids, new SocialResponseListener<ArrayList<Friend>>() {

					@Override
					public void onRequestComplete(ArrayList<Friend> response) {
						
						// A null or empty mapping result is reported as error 420 rather than as a
						// null zid.
						if ( response == null || response.size() < 1) {
							listener.onError(420, "Couldn't get user's zid for fb sn");
							return;
						}
						String resultZid = response.get(0).mZid;
						// An exception thrown by the caller's listener is logged and swallowed, so
						// it does not propagate into the Zids callback.
						try {
							listener.onRequestComplete(resultZid);
						} catch (Exception e) {
			          Log.e(TAG, "Callback on the listener failed", e);
							
						}
					}

					@Override
					public void onError(int status, String error) {
						// Failures thrown by the caller's onError handler are likewise only
						// logged.
						try {
							listener.onError(status, error);
						} catch (Exception e) {
              Log.e(TAG, "Callback on the listener failed", e);
						}

					}
					
				});
			
	
	}
	
	/**
	 * This is called after each method's argument checks. A bad argument therefore gives
	 * InvalidParameterException even when MiSocial was never initialized.
	 */
	private static void checkInitialized() {
		if (sMiSocialInstance == null) {
			throw new IllegalStateException("MiSocial not initialized");
		}
	}
	
	
	/**
	 * Returns a map representing the data for session with a particular SNID
	 * A session object is returned for a particular snID that can be passed to 
	 * the game server
	 * 
	 * @param snid
	 * @return the session map, or null if there is no session for the snid
	 */
	public static HashMap<String, Object> getSessionMap(SNID snid) {
	  
	  checkInitialized();
	  HashMap<String, Object> result;
	  if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
	    result = null;
	  } else {
	    // The "appId" and "snId" entries are put into the map returned by the session object.
	    // Callers get the ZLiveAppId under "appId", not the network's app id.
	    result = sMiSocialInstance.mSessionManager.getSession(snid).getSessionMap();
	    // Also add some more sn related data, like the appId being used
	    result.put("appId", sMiSocialInstance.mZLiveAppId);
	    // the snID that this session is for
	    result.put("snId", snid.toString());
	  }
	  return result;
	}
	
	/**
	 * Allows an already existing session object to be used to get, and perform operations
	 * on the sn within the SDK.
	 * 
	 * The session map passed in needs to contain all the key value info in the corresponding 
	 * UserSession object for the given sn
	 * 
	 * @param snid
	 * @param sessionMap
	 * @throws InvalidParameterException 
	 */
	public static void setSessionMap(SNID snid, Map<String, Object> sessionMap) 
	    throws InvalidParameterException {
	  
	  checkInitialized();
	  
	  if (sessionMap == null) {
	    throw new InvalidParameterException("Need a session map to set a session");
	  }
	  // These casts require String values. A non-String value under any of these keys throws
	  // ClassCastException. A missing key gives null.
	  String zid = (String)sessionMap.get("zid");
	  String userId = (String)sessionMap.get("user_id");
	  String token = (String)sessionMap.get("access_token");
	  String appId = (String)sessionMap.get("app_id");
	  // A missing "expires" leaves 0. A present value is parsed from its toString, so a Number or
	  // a numeric string both work, for example 3600 or "3600". A non-numeric value throws
	  // NumberFormatException, and a null value throws NullPointerException.
	  Long expires = 0L;
	  if (sessionMap.containsKey("expires")) {
	    expires = Long.valueOf( sessionMap.get("expires").toString());
	  }
	  UserSession sessionObject;
	  switch(snid) {
	  case Facebook:
	    sessionObject = new FacebookUserSession(zid, appId, userId, token, expires);
	    break;
	  case GooglePlay:
	    sessionObject = new GooglePlayUserSession(zid, appId, userId, token, expires);
	    break;
	  case Anonymous:
	    String password = (String)sessionMap.get("password");
	    // The anonymous session takes the password and receives expires as a string, for example
	    // 0L becomes "0".
	    sessionObject = new AnonUserSession(zid, appId, userId, password, token, expires.toString());
	    break;
	  // An unsupported snid is logged and ignored without throwing, unlike
	  // initializeSocialNetworkDelegate. No session is added.
	  default:
	    Log.e(TAG, "Unsupported snid");
	    return;
	  }
	  // This only stores the session. It does not create a delegate, so network calls still need
	  // connectToSN first.
	  sMiSocialInstance.mSessionManager.addSession(snid, sessionObject);
	}
	
	
	/**
	 * achievementId is passed to the delegate unchecked. This requires a prior connectToSN.
	 */
	public static void unlockAchievement(String achievementId) {
	  checkInitialized();
	  sMiSocialInstance.getSocialNetworkDelegate()
	    .unlockAchievement(achievementId);
	}
	
  /**
   * This requires a prior connectToSN, like every delegate call.
   */
  public static void showAchievements() {
    checkInitialized();
    sMiSocialInstance.getSocialNetworkDelegate()
      .showAchievements();
  }

}
