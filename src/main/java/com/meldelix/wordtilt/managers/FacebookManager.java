package com.meldelix.wordtilt.managers;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.jni.Globals;

/**
 * A single shared instance, but the event logger is static and is set only by initialize(Context),
 * so the logging methods depend on that call having run.
 */
public class FacebookManager {
	private static final String LOG_TAG = FacebookManager.class.getSimpleName();
	
	private static final FacebookManager INSTANCE = new FacebookManager();
	
	/**
	 * Stays null until initialize(Context) runs. The completed* methods use it without a null
	 * check, so initialize must be called before any event is logged.
	 */
	private static AppEventsLogger sEventLogger = null; 
	
	public static FacebookManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Sets up Facebook settings and the event logger, prior to any Facebook api actions being called.
	 * 
	 * @param context the application Context
	 */
	public static void initialize(Context context) {
		//set the app version.
		Settings.setAppVersion(WordTiltApplication.getInstance().getDeviceInfoManager().getAppVersion());
		
		//Initializes the AppEventsLogger used for event logging.
		sEventLogger = AppEventsLogger.newLogger(context, Globals.AppConstants.FB_APP_ID());
	}
	
    /**
     * Fetches a list of Facebook friends.
     *
     * @param friendsCallback Callback route completion
     */
    public void fetchFacebookFriends(Request.Callback friendsCallback) {

        Bundle params = new Bundle();
        // fields to return for each friend
        params.putString("fields", "id,name,installed");

        // Uses whichever Session is active when this is called. The call returns at once, and the
        // friend list reaches the caller only through friendsCallback.
        Request friendsFetchRequest = new Request(Session.getActiveSession(),
                "me/friends",
                params,
                null,
                friendsCallback
                );
        friendsFetchRequest.executeAsync();
    }
    
    /**
     * Fetches Facebook data for a given facebook Id.
     *
     * @param facebookId the id of the facebook user to retrieve data for
     * @param facebookFriendRequestCallback Callback route completion
     */
    public void fetchFacebookUserData(String facebookId, Request.Callback facebookFriendRequestCallback) {
    	Bundle params = new Bundle();
        // fields to return for the user
        params.putString("fields", "id,name,installed");
        
        // The facebookId itself is the graph path, so this reads that user object directly. It
        // asks for the same fields as the friends list.
        Request facebookFriendRequest = new Request(Session.getActiveSession(),
        		facebookId,
        		params,
        		null,
        		facebookFriendRequestCallback
        		);
        
        facebookFriendRequest.executeAsync();
    }
    
    /**
     * Displays an App Request dialog.
     * 
     * @param callbackTitle the title of the dialog to display
     * @param callbackMsg the msg to display to the user
     * @param to the parameters for the App Request dialog
     * @param callbackData optional data to pass along with the App Request.
     * @param onCompleteListener the callback to run upon request completion to retrieve request id's.
     */
    public void appRequestsWithMessage(String callbackTitle, String callbackMsg, Bundle to, String callbackData, WebDialog.OnCompleteListener onCompleteListener) {
    	// Any failure while building or showing the dialog goes to the listener with a null bundle
    	// instead of being thrown. If the listener is null, the failure is dropped.
    	try {
    		WebDialog.RequestsDialogBuilder builder =
    				new WebDialog.RequestsDialogBuilder(WordTiltApplication.getInstance().getCurrentActivity(), Session.getActiveSession(), to);
    		builder.setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    		builder.setTitle(callbackTitle);
    		builder.setMessage(callbackMsg);
    		builder.setData(callbackData);
    		builder.setOnCompleteListener(onCompleteListener);
    		builder.build().show();
    	}catch (FacebookException facebookException) {
    		if(onCompleteListener != null) {
    			onCompleteListener.onComplete(null, facebookException);
    		}
    	}catch (Exception e) {
    		if(onCompleteListener != null) {
    			onCompleteListener.onComplete(null, new FacebookException("App Request failed with unknown exception.", e));
    		}
		}
    }
    
    /**
     * Returns the current set of pending Requests for the current user.
     * 
     * @param getAppRequestCallBack the callback to run once app Requests have been retrieved.
     */
    public void getAppRequests(Request.Callback getAppRequestCallBack) {
		// A GET on the current user's apprequests edge. The pending requests arrive only through
		// the callback.
		Request appRequestsRequest = new Request(Session.getActiveSession(),
        		"me/apprequests",
        		null,
        		HttpMethod.GET,
        		getAppRequestCallBack);
		appRequestsRequest.executeAsync();
    }
    
    /**
     * Removes the Pending app request for the specified App Request Id.
     * 
     * @param appRequestId the id of the app request to delete
     * @param deleteRequestCallback the callback to run upon completion.
     */
    public void deleteAppRequest(String appRequestId, Request.Callback deleteRequestCallback) {
        // The request id is the graph path, and HTTP DELETE removes that single request object.
        Request deleteRequest = new Request(Session.getActiveSession(),
        		appRequestId,
        		null,
        		HttpMethod.DELETE,
        		deleteRequestCallback);
        deleteRequest.executeAsync();
    }
    
    /**
     * Returns information for the app Request requested.
     * 
     * @param appRequestId the id of the App Request to fetch
     * @param fetchRequestCallback the optional callback to run upon completion.
     */
    public void fetchRequest(String appRequestId, Request.Callback fetchRequestCallback) {
    	Request fetchRequest = new Request(Session.getActiveSession(),
        		appRequestId,
        		null,
        		HttpMethod.GET,
        		fetchRequestCallback);
        fetchRequest.executeAsync();
    }
    
    
    /**
     * Logs a tutorial complete event to facebook.
     */
    public void completedTutorial() {
    	// Event and parameter names beginning with "fb_" are Facebook's predefined App Events
    	// names. Keep them exact so the events are recognized.
    	sEventLogger.logEvent("fb_mobile_tutorial_completion");
    }
    
    /**
     * Logs a levelAchieved event to facebook for the specified level.
     * 
     * @param level the level of the level completed
     */
    public void completedLevel(int level) {
    	Bundle parameters = new Bundle();
    	parameters.putInt("fb_level", level);
    	sEventLogger.logEvent("fb_mobile_level_achieved", parameters);
    }
    
    /**
     * Logs when a user completes a purchase in the app.
     * 
     * @param contentType the type of content purchased
     * @param purchaseValue the price of the purchase
     * @param purchaseId the id of the purchase made
     * @param currency the ISO Code for the buyers currency
     */
    public void completedPurchase(String contentType, double purchaseValue, String purchaseId, String currency) {
    	Bundle params = new Bundle();
    	// Every purchase counts as one item. purchaseValue is passed as the value to sum, so two
    	// purchases of 0.99 report a total of 1.98.
    	params.putInt("fb_num_items", 1);
    	params.putString("fb_currency", currency);
    	params.putString("fb_content_type", contentType);
    	params.putString("fb_content_id", purchaseId);
    	sEventLogger.logEvent("fb_mobile_purchase", purchaseValue, params);    	
    }
    
    /**
     * Logs a completed registration. The method is always reported as "Facebook", whatever path
     * led here.
     */
    public void completedRegistration(){
        Bundle params = new Bundle();
        params.putString("fb_registration_method", "Facebook");
        sEventLogger.logEvent("fb_mobile_complete_registration", params);
    }
}
