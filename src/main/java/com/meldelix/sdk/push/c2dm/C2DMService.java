package com.meldelix.sdk.push.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Handles one intent at a time on the IntentService worker thread, routed by action. An app can
 * name a subclass in manifest metadata; see getClassName().
 */
public class C2DMService extends IntentService {
	private static final String TAG = C2DMService.class.getSimpleName();
	
	private static final String WAKELOCK_KEY = "C2DM_LIB";
	/**
	 * Shared by all intents. It is created once in runIntentInThisService, acquired there for each
	 * intent, and released once per intent in onHandleIntent.
	 */
	private static PowerManager.WakeLock mWakeLock;
	
	private static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ERROR = "error";
	private static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	private static final String INTENT_RETRY_REGISTRATION = "com.google.android.c2dm.intent.RETRY";
	
	private static final String BUNDLE_KEY_PAYLOAD = "payload";
	private static final String BUNDLE_KEY_FROM = "from";
	private static final String BUNDLE_KEY_COLLAPSE_KEY = "collapse_key";
	
	private final static String INTENT_NOTIFICATION_SELECTED = "com.meldelix.sdk.push.NOTIFICATION_SELECTED";
	private final static String INTENT_EXTRA_PUSH_APP_DATA = "pushAppData";
	
	private final static String METADATA_SUB_CLASS_NAME_KEY = C2DMService.class.getName() + ".SUB_CLASS_NAME";

	public C2DMService() {
		super("C2DMService");
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onHandleIntent(final Intent intent) {
		try {
			if (intent != null) {
				Context context = getApplicationContext();
	
				// A null action throws here and is logged by the catch below. Actions that match
				// no branch are ignored. In both cases the finally still releases one lock count.
				if (intent.getAction().equals(C2DMConstants.getActiveTransport().getRegistrationResponseItent())) {
					handleRegistrationResponse(context, intent);
				}
				else if (intent.getAction().equals(C2DMConstants.getActiveTransport().getMessageReceivedIntent())) {
					handleMessageReceived(context, intent);
				}
				else if (intent.getAction().equals(INTENT_RETRY_REGISTRATION)) {
					handleRetryRegistration(context, intent);
				}
				else if (intent.getAction().equals(INTENT_NOTIFICATION_SELECTED)) {
					handleNotificationSelected(context, intent);
				}
			}
		}
		catch (Exception ex) {
			// Exceptions are logged and not rethrown, so one bad intent cannot stop the worker
			// thread.
			Log.e(TAG, "onHandleIntent exception", ex);
		}
		finally {
			// Release the power lock, so phone can get back to sleep.
			// The lock is reference counted by default, so multiple 
			// messages are ok. A selected notification is started directly, without the lock.
			if (mWakeLock != null && mWakeLock.isHeld() && (intent == null || !INTENT_NOTIFICATION_SELECTED.equals(intent.getAction())))
				mWakeLock.release();
		}
	}

	private void handleRegistrationResponse(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

		Log.d(TAG, "registrationId = "+registrationId+", error = "+error+", removed = "+removed);
		
		// An unregister reply takes priority over an error, and an error over a new registration
		// id.
		if (removed != null) {
			// Remember we are unregistered
			C2DMRegistration.clearRegistrationId(context);
			PushNotificationManager.INSTANCE.didUnregister(context);
		}
		else if (error != null) {
			// We are not registered, can try again
			C2DMRegistration.clearRegistrationId(context);
		
			Log.e(TAG, "Registration error "+error);
			
			// Notify of the error so application can handle it
			PushNotificationManager.INSTANCE.didReceiveRegistrationError(context, error);
			
			// If registration failed because the service was not available then the 
			// register call can be retried later
			if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// Only SERVICE_NOT_AVAILABLE schedules a retry, and each retry doubles the stored
				// delay. For example, 5000 ms gives retries after 5000, 10000 and 20000 ms.
				long backoff = C2DMRegistration.getBackoff(context);
			
				Log.d(TAG, "Scheduling registration retry, backoff = " + backoff);
			
				// Schedule a retry broadcast after the backoff delay
			
				Intent retryIntent = new Intent(INTENT_RETRY_REGISTRATION);
				// The same action, request code and flags give back the same PendingIntent each
				// time. A new alarm therefore replaces any retry still pending.
				PendingIntent retryPIntent = PendingIntent.getBroadcast(
				    context, 0 /*requestCode*/, retryIntent, 0 /*flags*/);
			
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// ELAPSED_REALTIME does not wake the device, so the retry fires once the device is
				// next awake.
				am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);
			
				// Next retry should wait longer.
				backoff *= 2;
				C2DMRegistration.setBackoff(context, backoff);
			}
		}
		else {
			// Save the new registration ID
			C2DMRegistration.setRegistrationId(context, registrationId);
			
			// Notify observers
			PushNotificationManager.INSTANCE.didRegisterForPushNotifications(registrationId);
		}
	}

	/**
	 * The payload key is required; from and collapse_key are optional. A missing payload or bad
	 * JSON is logged and the message is dropped. The manager is notified before the subclass hook
	 * runs.
	 */
	private void handleMessageReceived(Context context, Intent intent) {
		final Bundle msg = intent.getExtras();
		if (msg != null) {
			Log.v(TAG, "Bundle keys "+Arrays.toString(msg.keySet().toArray()));
			try {
				if (msg.containsKey(BUNDLE_KEY_PAYLOAD)) {
					// Parse the payload
					JSONObject jPayload = new JSONObject(msg.getString(BUNDLE_KEY_PAYLOAD));
					final PushNotificationMessage pushNotificationMsg = PushNotificationMessage.parse(jPayload);
					Log.v(TAG, "handleMessageReceived messageType "+pushNotificationMsg.getMessageType());
					
					// If present add from info
					if (msg.containsKey(BUNDLE_KEY_FROM)) {
						String from = msg.getString(BUNDLE_KEY_FROM);
						pushNotificationMsg.setFromSenderId(from);
					}
										
					// If present add the collapse key
					if (msg.containsKey(BUNDLE_KEY_COLLAPSE_KEY)) {
						String collapseKey = msg.getString(BUNDLE_KEY_COLLAPSE_KEY);
						pushNotificationMsg.setCollapseKey(collapseKey);
					}
					
					// Now notify the push notification manager
					PushNotificationManager.INSTANCE.didReceiveMessage(context, pushNotificationMsg);
					
					handlePushNotificationMessage(context, pushNotificationMsg);
				}
				else {
					throw new java.lang.IllegalArgumentException("Bundle in C2DM message extra did not contain expected key "+BUNDLE_KEY_PAYLOAD);
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "Could not parse push notification data", ex);
			}
		}
	}
	
	/**
	 * This method can be overriden by subclasses to handle push notification msgs
	 * @param context
	 * @param pushNotificationMsg
	 */
	protected void handlePushNotificationMessage(Context context, PushNotificationMessage pushNotificationMsg) {
		
	}
	
	/**
	 * Uses the sender id stored at registration. Without one, no retry happens.
	 */
	private void handleRetryRegistration(Context context, Intent intent) {
		String sender = C2DMRegistration.getSenderId(context);
		if (sender != null) {
			Log.d(TAG, "Retrying C2DM registration");
			C2DMRegistration.register(context, sender);
		}
		else {
			Log.e(TAG, "Could not retry registration as no sender ID was set. Make sure to call C2DMService.register first");
		}
	}
	
	/**
	 * appData stays null when there are no extras or the key is absent, and null is still passed
	 * on.
	 */
	private void handleNotificationSelected(Context context, Intent intent) {
		String appData = null;
		Bundle notificationSelectedExtras = intent.getExtras();
		if (notificationSelectedExtras != null) {
			if (notificationSelectedExtras.containsKey(INTENT_EXTRA_PUSH_APP_DATA)) {
				appData = notificationSelectedExtras.getString(INTENT_EXTRA_PUSH_APP_DATA);
			}
		}
		
		PushNotificationManager.INSTANCE.didSelectNotification(appData);
	}
	
	/**
	 * pushAppData is stored as its toString(). A null value adds no extra, so the selection later
	 * reports null. The intent always targets C2DMService itself, not a configured subclass.
	 */
	public static Intent getNotificationSelectedIntent(Context context, Object pushAppData) {
		Intent msgIntent = new Intent();
		msgIntent.setClassName(context, C2DMService.class.getName());
		msgIntent.setAction(INTENT_NOTIFICATION_SELECTED);
		if (pushAppData != null) {
			msgIntent.putExtra(INTENT_EXTRA_PUSH_APP_DATA, pushAppData.toString());
		}
		return msgIntent;
	}
	
	public static PendingIntent getNotificationSelectedPendingIntent(Context context, Intent notificationSelectedIntent) {
		// Intents differ only in their app data extra, so it makes the request code: each app data
		// gets its own PendingIntent instead of an existing one with old extras.
		int requestCode = String.valueOf(notificationSelectedIntent.getStringExtra(INTENT_EXTRA_PUSH_APP_DATA)).hashCode();
		return PendingIntent.getService(context, requestCode, notificationSelectedIntent, 0 /*flags*/);
	}
	
	/**
	 * The metadata key is this class name plus ".SUB_CLASS_NAME". An empty value falls back to
	 * this class, as does any failure, including missing metadata.
	 */
	private static String getClassName(Context context) {
		String ret = null;
		try {
			// See if a subclass is configured in the manifest
			ApplicationInfo ai = context.getPackageManager().
				getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle.containsKey(METADATA_SUB_CLASS_NAME_KEY)) {
				ret = bundle.getString(METADATA_SUB_CLASS_NAME_KEY);
			}
		}
		catch (Exception ingore) {
			// Ignore
		}
		
		if (TextUtils.isEmpty(ret)) {
			// Just use this class
			ret = C2DMService.class.getName();
		}
		return ret;
	}
	
	// The device can go to sleep before the intent is handled,
	// so a wake lock is obtained here; onHandleIntent() releases it.
	static void runIntentInThisService(Context context, Intent intent) {
	    if (mWakeLock == null) {
	      PowerManager pm = (PowerManager) context.getSystemService(
	          Context.POWER_SERVICE);
	      mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
	        WAKELOCK_KEY);
	    }
	    // The lock is taken before startService, and each acquire is matched by one release in
	    // onHandleIntent.
	    mWakeLock.acquire();

	    // Use the subclass if it has one otherwise just use this class
	    intent.setClassName(context, getClassName(context));
	    context.startService(intent);
	}
}
