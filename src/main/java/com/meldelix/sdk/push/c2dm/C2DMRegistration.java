/*
 * Static helpers over one private preferences file for push registration. register saves the
 * sender id and sends a request to the active transport. The returned id is stored with
 * setRegistrationId or removed with clearRegistrationId, and a backoff value is kept alongside,
 * falling back to DEFAULT_BACKOFF until one is set. Every write uses commit, so it is on disk when
 * the call returns.
 */
package com.meldelix.sdk.push.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Keeps the registration id, the sender id and the retry backoff in preferences, and asks the
 * active push transport for a registration id.
 */
public class C2DMRegistration {
	private static final String PREFERENCE = "com.meldelix.sdk.push.c2dm";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_SENDER_ID = "sender_id";
	private static final String KEY_BACKOFF = "backoff";
	private static final long DEFAULT_BACKOFF = 30000;
	private static final String GCM_PACKAGE = "com.google.android.gsf";

	/**
	 * Sends the transport's REGISTER intent; the reply arrives as a REGISTRATION broadcast.
	 */
	public static void register(Context context, String senderId) {
		// The sender id is saved first, so getSenderId returns it even while the request is still
		// pending.
		prefs(context).edit().putString(KEY_SENDER_ID, senderId).commit();
		C2DMConstants.Transport transport = C2DMConstants.getActiveTransport();
		Intent intent = new Intent(transport.getRequestRegistrationIntent());
		if (transport == C2DMConstants.Transport.GCM) {
			// For GCM the intent is limited to that package, so no other app's service receives
			// it.
			intent.setPackage(GCM_PACKAGE);
		}
		intent.putExtra(C2DMConstants.EXTRA_APPLICATION_PENDING_INTENT,
			PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra(C2DMConstants.EXTRA_SENDER, senderId);
		context.startService(intent);
	}

	/**
	 * "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	static void clearRegistrationId(Context context) {
		// After the removal, getRegistrationId returns its default again.
		prefs(context).edit().remove(KEY_REGISTRATION_ID).commit();
	}

	/**
	 * The sender id of the last register call, or null.
	 */
	static String getSenderId(Context context) {
		return prefs(context).getString(KEY_SENDER_ID, null);
	}

	static long getBackoff(Context context) {
		// Gives DEFAULT_BACKOFF until a value has been stored.
		return prefs(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
	}

	static void setBackoff(Context context, long backoff) {
		prefs(context).edit().putLong(KEY_BACKOFF, backoff).commit();
	}

	public static void resetBackoff(Context context) {
		setBackoff(context, DEFAULT_BACKOFF);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
