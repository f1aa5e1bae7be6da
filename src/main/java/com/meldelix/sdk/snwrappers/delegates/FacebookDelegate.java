/*
 * Implements the social-network delegate for Facebook on top of FacebookWrapper. connectToSN has
 * to succeed first: it gets the wrapper, logs in, looks up the zid through MiSocial, stores a
 * FacebookUserSession and registers a listener that keeps that session's token current.
 * Disconnect, the friend queries, request dialogs and feed dialogs all go through the same wrapper
 * field. Friend results and request recipients are written to the shared cache. Every outcome
 * reaches the caller through a SocialResponseListener.
 */
package com.meldelix.sdk.snwrappers.delegates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.Cache;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.snwrappers.FacebookWrapper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class FacebookDelegate extends SocialNetworkDelegate {

	private static final String TAG = "FacebookDelegate";
	/**
	 * Null until connectToSN runs. Until then authorizeCallback does nothing, disconnectFromSN
	 * throws, and the request and feed methods report error 418.
	 */
	private FacebookWrapper mFBWrapper;
	/**
	 * Rebuilt on every connect. It looks up the current Facebook session in the manager when a
	 * token update arrives, rather than holding one session.
	 */
	private FacebookWrapper.FaceBookTokenUpdateListener mFbTokenUpdateListener;
	
	public FacebookDelegate(Activity activity, Context ctx, UserSessionManager sessionManager, Cache cache) {
		super(activity, ctx, sessionManager, cache);
	}
	
	@Override
	public void connectToSN(final String appId, Bundle parameters, final SocialUtil.SocialResponseListener<String> listener) {
		// The listener must exist before login, because the zid callback below registers it with
		// the wrapper.
		initializeFacebookTokenUpdater();
		
		// Optional permissions to request at login
		String[] permissions = null;
		if (parameters != null) {
			permissions = parameters.getStringArray("permissions");
		}

		// The wrapper obtained here is kept in mFBWrapper and used by every later call.
		mFBWrapper = FacebookWrapper.getInstance(m_context, appId);
		
		mFBWrapper.login(m_activity, permissions, new SocialUtil.SocialResponseListener<Integer>() {
			
			@Override
			public void onError(int errID, String strError) {
				// On error 406 the delegate disconnects through MiSocial and then runs the whole
				// connect again with the same app id and the caller's listener. A failed
				// disconnect goes to that listener. Any other error goes to the listener
				// unchanged.
				if(errID == 406 ){
					// call disconnect from MI Social and then call connect to sn
					MiSocial.disconnectFromSN(SocialUtil.SNID.Facebook, new SocialUtil.SocialResponseListener<Integer>() {
						@Override
						public void onRequestComplete(Integer response) {
							MiSocial.connectToSN(m_activity, SocialUtil.SNID.Facebook, appId, listener);							
						}

						@Override
						public void onError(int errID, String error) {
							listener.onError(errID, error);
						}
					});
				} else {
					listener.onError(errID, strError);
				}
			}
			
			@Override
			public void onRequestComplete(Integer response) {
				try {
					// Look up the user's zid for the Facebook user id
					MiSocial.getZidOnSN(SocialUtil.SNID.Facebook, mFBWrapper.getUserId(), new SocialUtil.SocialResponseListener<String>() {
						@Override
						public void onRequestComplete(String zid) {
							// A null or empty zid counts as a failure and is reported as 405, the
							// same as a failed lookup, so no session is stored.
							if(TextUtils.isEmpty(zid)){
								listener.onError(405, "MiSocial Login to SN failed to get the zid");
							} else {
								// The session is built from this login and replaces any stored one (from an
								// earlier run or another account). Its token is then kept current through
								// the token update listener added below.
								FacebookUserSession fbSession = new FacebookUserSession(
										zid, 
										MiSocial.getInstance().getZLiveAppId(), 
										mFBWrapper.getUserId(), 
										mFBWrapper.getAccessToken(), 
										mFBWrapper.getAccessTokenExpTime());
								m_sessionManager.addSession(SocialUtil.SNID.Facebook, fbSession);
								// add a token update listener
								mFBWrapper.addTokenUpdateListener(mFbTokenUpdateListener);
								listener.onRequestComplete(zid);
							}
						}

						@Override
						public void onError(int errID, String error) {
							// The lookup's own error code and text are dropped, and the caller
							// sees 405 with a fixed message.
							listener.onError(405, "MiSocial Login to SN failed to get the zid");
						}
					});
				} catch (Exception e) {
					// Exceptions thrown while starting the lookup are logged and also reported as
					// 405.
					Log.e(TAG, e.getMessage(), e);
					listener.onError(405, "MiSocial Login to SN failed to get zid");
				}
			}
		});
	}
	
	 @Override
	 public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// Passes the activity result to the wrapper's login flow. Before any connect, the result
		// is ignored.
		if(mFBWrapper != null){
			mFBWrapper.authorizeCallback(requestCode, resultCode, data);
		}
	 }
	 
	 @Override
	 public void disconnectFromSN(final SocialUtil.SocialResponseListener<Integer> listener) throws InvalidParameterException{
		// Unlike the other methods, disconnect throws when there is no wrapper instead of calling
		// the listener.
		if(mFBWrapper == null){
			throw new InvalidParameterException("Not connected to Fb - cannot disconnect if not connected");
		}
		mFBWrapper.logout(new SocialUtil.SocialResponseListener<Integer>() {
			@Override
			public void onRequestComplete(Integer response) {
				// The stored session is deleted only after logout succeeds. On error it stays in
				// the manager.
				m_sessionManager.deleteSession(SocialUtil.SNID.Facebook);
				listener.onRequestComplete(response);

			}

			@Override
			public void onError(int errID, String error) {
				listener.onError(errID, error);

			}
		});
	 }
	 
	@Override
	public void getFriendsOnSN(final int limit, final int offset, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		
		// The fetched page is cached under Facebook before the caller sees it. Wrapper errors pass
		// through unchanged.
		mFBWrapper.getFriends(m_activity, limit, offset, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {	
			@Override
			public void onRequestComplete(ArrayList<Friend> response) {
				m_cache.storeFriendData(SocialUtil.SNID.Facebook, response);
				listener.onRequestComplete(response);

			}
			@Override
			public void onError(int errID, String error) {
				listener.onError(errID, error);

			}
		});
	}
	
	@Override
	public void getAppUsingFriendsOnSN(final int limit, final int offset, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		// The boolean asks the wrapper for friends who use the app: true here, false in
		// getNonAppUsingFriendsOnSN. In both methods, errors are replaced by 411 with a fixed
		// message.
		mFBWrapper.getAppFriends(m_activity, true, limit, offset, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
			@Override
			public void onRequestComplete(ArrayList<Friend> response) {
				m_cache.storeFriendData(SocialUtil.SNID.Facebook, response);
				listener.onRequestComplete(response);

			}

			@Override
			public void onError(int errID, String error) {
				listener.onError(411, "SNAPI/RTU get friends call failed");

			}
		});
	 }

	@Override
	public void getNonAppUsingFriendsOnSN(final int limit, final int offset,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		
		mFBWrapper.getAppFriends(m_activity, false, limit, offset, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
			@Override
			public void onRequestComplete(ArrayList<Friend> response) {
				m_cache.storeFriendData(SocialUtil.SNID.Facebook, response);
				listener.onRequestComplete(response);

			}

			@Override
			public void onError(int errID, String error) {
				listener.onError(411, "SNAPI/RTU get friends call failed");

			}
		});
	}
	
	@Override
	public void sendRequestToFriendsWithSnuids(final JSONArray friendSnUids, final String message, final String title, final Bundle optionalArgs, final SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)  throws InvalidParameterException {
		final boolean useSuggestedFriends;
		final ArrayList<Friend> friends = new ArrayList<Friend>();

		if (optionalArgs != null) {
			// getBoolean yields false when the key is missing. The flag is removed from the
			// caller's Bundle, so the dialog receives the remaining optional arguments without it.
			useSuggestedFriends = optionalArgs.getBoolean("useSuggestedFriends");
			optionalArgs.remove("useSuggestedFriends");
		} else {
			useSuggestedFriends = false;
		}

		// A missing wrapper or an invalid session ends the call with 418 before any dialog opens.
		if (mFBWrapper == null || (mFBWrapper != null && !mFBWrapper.hasValidSession())) {
			listener.onError(418, "User not connected to facebook - call connect to SN with snid " + SocialUtil.SNID.Facebook);
		} else {
			// Entries that getString cannot read are logged and skipped, so the dialog may get
			// fewer friends than the array holds. Each Friend has no name, only the snuid.
			for (int i = 0; i < friendSnUids.length(); i++) {
				try {
					Friend friend = new Friend(null /* name */, friendSnUids.getString(i) /* snuid */);
					friends.add(friend);
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}

			// The cache records who was sent the request, for MiSocial's recently requested friends.
			final SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> sentListener = new SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>>() {
				@Override
				public void onRequestComplete(HashMap<String, ArrayList<Friend>> response) {
					// Every recipient list in the response is stored as requested friends before
					// the caller is told.
					for (ArrayList<Friend> recipients : response.values()) {
						m_cache.storeRequestedFriends(SocialUtil.SNID.Facebook, recipients);
					}
					listener.onRequestComplete(response);
				}

				@Override
				public void onError(int errID, String error) {
					listener.onError(errID, error);
				}
			};

			// Both branches post the dialog to the UI thread, so this method returns before the
			// dialog opens. Exceptions thrown while presenting are logged and reported as 418 with
			// the exception message.
			if (useSuggestedFriends) {
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mFBWrapper.presentRequestDialogWithSuggestedFriends(m_activity, friends, message, title, optionalArgs, sentListener);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
							listener.onError(418, e.getMessage());
						}
					}
				});
			} else {
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mFBWrapper.presentRequestDialogToFriends(m_activity, friends, message, title, optionalArgs, sentListener);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
							listener.onError(418, e.getMessage());
						}
					}
				});
			}
		}
	}
	
	@Override
	public void publishFeedOnSN(final String feedName, final String caption, final String description, final String linkURL, final Bundle optionalArgs, final SocialUtil.SocialResponseListener<String> listener) throws InvalidParameterException {
		// Same connection check as the request dialog. Here the dialog is presented on the calling
		// thread rather than posted to the UI thread.
		if (mFBWrapper == null || (mFBWrapper != null && !mFBWrapper.hasValidSession())) {
			listener.onError(418, "User not connected to facebook");
		} else {
        	String source = null;
        	JSONArray actions = null;
            if (optionalArgs != null) {
            	// Both extras stay in optionalArgs and are also passed separately. actions must be
            	// a JSON array string; if it fails to parse, the feed dialog is shown with no
            	// actions.
            	if (optionalArgs.containsKey("source")) {
            		source = optionalArgs.getString("source");
            	}
            	if (optionalArgs.containsKey("actions")) {
            		try {
            			actions = new JSONArray(optionalArgs.getString("actions"));
					} catch (JSONException e) {}
            	}
            }
            mFBWrapper.presentFeedDialog(m_activity, feedName, caption, description, source, actions, linkURL, optionalArgs, listener);
        }
	}
	
	@Override
	public void publishFeedWithSnuidOnSN(final String friendSnuid, final String feedName, final String caption, final String description, final String linkURL, final Bundle optionalArgs, final SocialUtil.SocialResponseListener<String> listener) throws InvalidParameterException {
		// Checks the stored session first (error 411), then the wrapper's session (error 418), so
		// both must hold before the dialog opens.
		if(!m_sessionManager.hasSession(SocialUtil.SNID.Facebook)){
			listener.onError(411, "User not connected to facebook");
		} else {
			JSONArray snZids = new JSONArray();
			snZids.put(friendSnuid);
			if (mFBWrapper == null || (mFBWrapper != null && !mFBWrapper.hasValidSession())) {
				listener.onError(418, "User not connected to facebook");
			} else {
				try {
		        	String source = null;
		        	JSONArray actions = null;
		            if (optionalArgs != null) {
		            	if (optionalArgs.containsKey("source")) {
		            		source = optionalArgs.getString("source");
		            	}
		            	if (optionalArgs.containsKey("actions")) {
		            		// Unlike publishFeedOnSN, malformed JSON here ends the call. The
		            		// exception is logged below and reported to the listener as 418.
		            		actions = new JSONArray(optionalArgs.getString("actions"));
		            	}
		            }
		            // Final copies so the Runnable can capture the parsed values.
		            final String s = source;
		            final JSONArray array = actions;
		            m_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// This overload targets the friend's snuid. Exceptions here are
								// reported as 418 but, unlike the catch below, are not logged.
								mFBWrapper.presentFeedDialog(m_activity, friendSnuid, feedName, caption, description, s, array, linkURL, optionalArgs, listener);
							} catch (Exception e) {
								listener.onError(418, e.getMessage());
							}
						}
					});
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					listener.onError(418, e.getMessage());
				}
	        }
		}
	}
	
	/**
	 * Called at the start of each connect. The listener fetches the Facebook session on every
	 * token update, so it updates whichever session is stored at that moment. It does nothing when
	 * getSession returns null.
	 */
	private void initializeFacebookTokenUpdater(){
		mFbTokenUpdateListener = new FacebookWrapper.FaceBookTokenUpdateListener() {
			@Override
			public void onTokenUpdated(String token, long expTimeStamp) {
				final FacebookUserSession fbSession = (FacebookUserSession)m_sessionManager.getSession(SocialUtil.SNID.Facebook);
				if(fbSession != null){
					fbSession.update(token, expTimeStamp);
				}
			}
		};
	}
	 
}
