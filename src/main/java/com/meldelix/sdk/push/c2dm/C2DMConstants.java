/*
 * Picks the push transport once per process and exposes the intent action strings that belong to
 * it. The static block below tries to load the ADM messaging class by name. If the class loads,
 * ADM becomes the active transport; otherwise GCM stays. Callers read getActiveTransport() and
 * take every action from the returned Transport, so registration, unregistration and message
 * handling all use the same transport's actions.
 */
package com.meldelix.sdk.push.c2dm;

import com.meldelix.core.util.Log;

public class C2DMConstants {
	private static final String TAG = C2DMConstants.class.getSimpleName();

	public final static String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public final static String EXTRA_SENDER = "sender";

	/**
	 * Each constant holds a short name and four intent actions, in constructor order: request
	 * registration, request unregistration, registration response, message received.
	 */
	public static enum Transport {
		GCM(
			"gcm",
			"com.google.android.c2dm.intent.REGISTER",
			"com.google.android.c2dm.intent.UNREGISTER",
			"com.google.android.c2dm.intent.REGISTRATION",
			"com.google.android.c2dm.intent.RECEIVE"
		),
		ADM(
			"adm",
			"com.amazon.device.messaging.intent.REGISTER",
			"com.amazon.device.messaging.intent.UNREGISTER",
			"com.amazon.device.messaging.intent.REGISTRATION",
			"com.amazon.device.messaging.intent.RECEIVE"
		);

		private final String mName;
		private final String mRequestRegistrationIntent;
		private final String mRequestUnregistrationIntent;
		private final String mRegistrationResponseIntent;
		private final String mMessageReceivedIntent;

		Transport(
			String name,
			String requestRegistrationIntent,
			String requestUnregistrationIntent,
			String registrationResponseIntent,
			String messageReceivedIntent
		) {
			mName = name;
			mRequestRegistrationIntent = requestRegistrationIntent;
			mRequestUnregistrationIntent = requestUnregistrationIntent;
			mRegistrationResponseIntent = registrationResponseIntent;
			mMessageReceivedIntent = messageReceivedIntent;
		}

		public String getName() { return mName; }

		public String getRequestRegistrationIntent() { return mRequestRegistrationIntent; }

		public String getRequestUnregistrationIntent() { return mRequestUnregistrationIntent; }

		public String getRegistrationResponseItent() { return mRegistrationResponseIntent; }

		public String getMessageReceivedIntent() { return mMessageReceivedIntent; }
	}

	/**
	 * Assigned only during class initialization, so every later read sees the same value for the
	 * life of the process.
	 */
	private static Transport ACTIVE_TRANSPORT = Transport.GCM;

	static {
		// Check to see if "com.amazon.device.messaging.ADM" exists.
		// If ADM is available, set the active transport to ADM
		// otherwise default to GCM stays active.
		try {
			// Only ClassNotFoundException selects GCM here, and the log line runs only when the
			// class was found.
			Class
				.forName("com.amazon.device.messaging.ADM");

			ACTIVE_TRANSPORT = Transport.ADM;
			Log.i(TAG, "ADM is supported");
		} catch (ClassNotFoundException e) {
			ACTIVE_TRANSPORT = Transport.GCM;
		}
	}

	public static Transport getActiveTransport() {
		return ACTIVE_TRANSPORT;
	}
}
