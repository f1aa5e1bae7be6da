/*
 * Base class for one social network's login and social calls: it holds the activity, context,
 * session manager and cache that a subclass works with, and gives every operation a default that
 * does nothing, so a subclass overrides only what its network supports. Callers can then use any
 * delegate through this one type.
 */
package com.meldelix.sdk.snwrappers.delegates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.Cache;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public abstract class SocialNetworkDelegate {
	final Activity m_activity;
	final Context m_context;
	final UserSessionManager m_sessionManager;
	final Cache m_cache;

	/**
	 * The constructor and the four fields are package-private, so only classes in this package can
	 * extend the base or read the fields; each field is set once here and cannot change.
	 */
	SocialNetworkDelegate(Activity activity, Context context, UserSessionManager sessionManager,
						  Cache cache)
	{
		m_activity = activity;
		m_context = context;
		m_sessionManager = sessionManager;
		m_cache = cache;
	}

	// these are all the routines that we are supporting.
	// we have provided default implementations as not all
	// delegates should support them.
	public boolean isConnected() { return true; }

    /**
     * The default body never calls the listener, so a caller that waits for a login result gets no
     * answer unless a subclass overrides this.
     */
    public void connectToSN(String permissions, Bundle parameters,
                            SocialUtil.SocialResponseListener<String> listener) { }

    /**
     * Activity results are ignored unless a subclass, which chooses its own request codes,
     * overrides this.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) { }

	/**
	 * The default neither clears a session nor calls the listener.
	 */
	public void disconnectFromSN(SocialUtil.SocialResponseListener<Integer> listener) throws InvalidParameterException {}

	public void getFriendsOnSN(int limit, int offset,
			SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) { }

	public void getAppUsingFriendsOnSN(int limit, int offset,
			SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {}
	
	public void getNonAppUsingFriendsOnSN(int limit, int offset,
			SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {}

	public void sendRequestToFriendsWithSnuids(JSONArray recipientSnuid,
			String message, String data, Bundle promotionData,
			SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) throws InvalidParameterException {}

	public void publishFeedOnSN(String message, String videoId,
			String caption, String title, Bundle uiData,
			SocialUtil.SocialResponseListener<String> listener) throws InvalidParameterException {}

	public void publishFeedWithSnuidOnSN(String snuid, String message,
			String videoId, String caption, String title, Bundle uiData,
			SocialUtil.SocialResponseListener<String> listener) throws InvalidParameterException {}
	
	/**
	 * This and showAchievements do nothing for networks without achievements.
	 */
	public void unlockAchievement(String achievementId){}

	public void showAchievements(){}

}
