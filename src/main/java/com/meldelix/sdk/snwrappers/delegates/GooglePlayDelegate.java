package com.meldelix.sdk.snwrappers.delegates;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.meldelix.core.usersession.GooglePlayUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.Cache;
import com.meldelix.sdk.misocial.MiSocial;

import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * Drives one Google Play login. connectToSN stores the listener and calls connect, or onConnected
 * at once when the client is already connected. onConnected then looks up the zid, TokenFetcher
 * gets the OAuth token, and notifyListener reports the outcome. Request codes 1001 to 1004 come
 * back through authorizeCallback.
 */
public class GooglePlayDelegate extends SocialNetworkDelegate implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "GooglePlayDelegate";

	/**
	 * Static, so it is shared by every instance and outlives the activity through onCreate and
	 * onSaveInstanceState. While true, onConnectionFailed opens no second resolution or dialog.
	 */
	private static boolean m_resolvingError = false;

	private static final String STATE_RESOLVING_ERROR = "resolving_error";

	/**
	 * This is compared with resultCode, not requestCode, so it matches a cancel coming back under
	 * any request code.
	 */
	private static final int RESULT_DIALOG_CANCELED = 10001;
	private static final int GOOGLE_PLAY_SERVICES_ERROR_REQUEST_CODE = 1001;
	private static final int GOOGLE_PLAY_SERVICES_RESOLVE_ERROR_REQUEST_CODE = 1002;
	private static final int GOOGLE_PLAY_ERROR_DIALOG_REQUEST_CODE = 1003;
	private static final int GOOGLE_PLAY_SHOW_ACHIEVEMENTS_REQUEST_CODE = 1004;

	private String m_accessToken = null;
	private String m_googleSnuid = null;
	private String m_accountName = null;

	// Client used to interact with Google APIs.
	private GoogleApiClient m_googleApiClient;

	private SocialUtil.SocialResponseListener<String> m_listener;

	// ------------------------------------------------------------
	// Constructor and static routines
	// ------------------------------------------------------------

	public GooglePlayDelegate(Activity activity,
			Context context, UserSessionManager sessionManager,
			Cache socialCache) {
		super(activity, context, sessionManager, socialCache);

		// Create the Google Api Client with access to the Plus and Games
		// APIs
		m_googleApiClient = new GoogleApiClient.Builder(m_activity)
				.addApi(Games.API).addApi(Plus.API)
				.addScope(Games.SCOPE_GAMES)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
	}

	/**
	 * A null bundle, or one without the key, resets the flag to false.
	 */
	public static void onCreate(Bundle savedInstanceState) {
		// Restore the resolving flag saved by onSaveInstanceState, if any
		m_resolvingError = (savedInstanceState != null && savedInstanceState
				.getBoolean(STATE_RESOLVING_ERROR, false));
	}

	/**
	 * outState must not be null.
	 */
	public static void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_RESOLVING_ERROR, m_resolvingError);
	}

	/**
	 * Does nothing while already connected or connecting. While connecting, the stored listener
	 * waits on the callbacks of the attempt under way; connectToSN answers a connected client itself.
	 */
	private void connect() {
		// if we aren't already connected or connecting then we should connect
		// to google play
		if (!m_googleApiClient.isConnected()
				&& !m_googleApiClient.isConnecting()) {
			// Check that the device/emulator supports Google Play Services.
			int status = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(m_activity);
			if (status == ConnectionResult.SUCCESS) {
				m_googleApiClient.connect();
			} else {
				// If we get here google play isn't installed, updated or
				// enabled so call the google play services dialog
				// in case we can fix it
				boolean showErrorDialog = true;
				if (showErrorDialog
						&& GooglePlayServicesUtil.isUserRecoverableError(status)) {
					// The outcome arrives later through authorizeCallback, or through
					// showErrorDialog when its dialog is cancelled or missing.
					showErrorDialog(status,
							GOOGLE_PLAY_SERVICES_ERROR_REQUEST_CODE);
				} else {
					// If we got here we didn't get a connection and google play
					// wasn't available to download.
					// Notify our client app.
					notifyListener(500, "Google Play services not available");
				}
			}
		}
	}

	// ------------------------------------------------------------
	// Helper routines
	// ------------------------------------------------------------

	protected void showErrorDialog(final int errorCode, int actionRequestCode) {
		// Set before showing the dialog, so failures reported while it is open are ignored.
		m_resolvingError = true; // reset in authorizeCallback, or when the dialog is cancelled or missing
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, m_activity,
				actionRequestCode, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						m_resolvingError = false;
						notifyListener(405, "Google Play error dialog cancelled: " + errorCode);
					}
				});
		if (dialog == null) {
			m_resolvingError = false;
			notifyListener(405, "Google Play error without a dialog: " + errorCode);
		} else {
			dialog.show();
		}
	}

	/**
	 * errorCode -1 means success, and description then carries the zid. The listener is cleared
	 * after one call, so it fires at most once and later calls do nothing.
	 */
	protected void notifyListener(int errorCode, String description) {
		if (m_listener != null) {
			if (errorCode == -1) {
				m_listener.onRequestComplete(description);
			} else {
				m_listener.onError(errorCode, description);
			}
			m_listener = null;
		}
	}

	// ------------------------------------------------------------
	// Callback routines
	// ------------------------------------------------------------

	@Override
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// Results under other request codes, such as the achievements screen (1004), are ignored
		// unless they carry the cancel code.
		if (requestCode == GOOGLE_PLAY_SERVICES_ERROR_REQUEST_CODE
				|| requestCode == GOOGLE_PLAY_SERVICES_RESOLVE_ERROR_REQUEST_CODE
				|| requestCode == GOOGLE_PLAY_ERROR_DIALOG_REQUEST_CODE
				|| resultCode == RESULT_DIALOG_CANCELED) {
			m_resolvingError = false;
			// either the user needs to install/update/enable google play or
			// there is an issue. so try connection again
			if (resultCode == RESULT_DIALOG_CANCELED) {
				m_googleApiClient.disconnect();
			} else if (resultCode == Activity.RESULT_OK
					&& requestCode != GOOGLE_PLAY_ERROR_DIALOG_REQUEST_CODE) // for dialog -1 does not seem to be success.
			{
				connect();
			} else {
				// Every other result, including -1 from the plain error dialog, ends the login
				// with 405.
				notifyListener(405,
						"Failed to connect to Google Play: RequestCode: "
								+ requestCode + " ResultCode: " + resultCode);
			}
		}
	}

	@Override
	public void connectToSN(String appId, Bundle optionalArgs,
			SocialUtil.SocialResponseListener<String> listener) {
		// Replaces any pending listener, and the earlier one is then never called.
		m_listener = listener;
		if (m_googleApiClient.isConnected()) {
			onConnected(null);
		} else {
			connect();
		}
	}

	/************** GooglePlayS Callbacks Beginning ******************/

	/*
	 * These callbacks are from the Google Play Services API. They require us to
	 * track a temporary error flag to prevent multiple dialog boxes from
	 * appearing if the user needs to resolve multiple errors.
	 */

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "Connected to GooglePlay");
		// Captured here so the asynchronous zid callbacks report to this request even if
		// m_listener is replaced. These error paths call it directly and do not clear m_listener.
		final SocialUtil.SocialResponseListener<String> listener = m_listener;

		try {
			if (Plus.PeopleApi.getCurrentPerson(m_googleApiClient) != null) {
				m_accountName = Plus.AccountApi
						.getAccountName(m_googleApiClient);
				m_googleSnuid = Plus.PeopleApi.getCurrentPerson(
						m_googleApiClient).getId();

				Log.d(TAG, "Getting ZID for account: " + m_accountName
						+ " snuid: " + m_googleSnuid);
				MiSocial.getZidOnSN(SocialUtil.SNID.GooglePlay, m_googleSnuid,
						new SocialUtil.SocialResponseListener<String>() {
							@Override
							public void onRequestComplete(String zid) {
								if (TextUtils.isEmpty(zid)) {
									if (listener != null) {
										listener.onError(405,
												"GooglePlay failed to get the zid");
									}
								} else {
									// GoogleAuthUtil.getToken blocks, so the token is fetched off
									// the main thread.
									TokenFetcher task = new TokenFetcher();
									task.execute(zid);
								}
							}

							@Override
							public void onError(int errorCode,
									String description) {
								if (listener != null) {
									listener.onError(405,
											"GooglePlay failed to get the zid");
								}
							}
						});
			} else {
				// If we get here there is no valid Google Account selected.
				// Notify our client and log it.
				Log.e(TAG, "No current G+ account found!");
				notifyListener(405,
						"GooglePlay Login to SN failed to find current G+ account");
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			notifyListener(405, "GooglePlay Login to SN failed to get zid");
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "Connection to GooglePlay suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		Log.d(TAG, "Connection to GooglePlay failed");
		if (m_resolvingError) {
			// Already attempting to resolve an error.
			return;
		} else if (result.hasResolution()) {
			try {
				// Set before starting the resolution, so a failure arriving meanwhile is ignored.
				// It is reset if sending the intent fails and connect is retried.
				m_resolvingError = true;
				result.startResolutionForResult(m_activity,
						GOOGLE_PLAY_SERVICES_RESOLVE_ERROR_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				// There was an error with the resolution intent. Try again;
				m_resolvingError = false;
				connect();
			}
		} else {
			// No resolution is available. This dialog's result comes back as 1003, which
			// authorizeCallback treats as failure.
			showErrorDialog(result.getErrorCode(),
					GOOGLE_PLAY_ERROR_DIALOG_REQUEST_CODE);
		}
	}

	/************** GooglePlayS Callbacks Ending ******************/

	/*****************MiSocial public routine fulfillment******************/

	@Override
	public boolean isConnected() {
		// Also false if the client was never built.
		return (m_googleApiClient != null && m_googleApiClient.isConnected());
	}

	@Override
	public void disconnectFromSN(
			SocialUtil.SocialResponseListener<Integer> listener)
			throws InvalidParameterException {
		Log.d(TAG, "Disconnected from GooglePlay");

		// The session is deleted and the listener gets 1 whether or not a connection existed.
		if (m_googleApiClient.isConnected()) {
			m_googleApiClient.disconnect();
		}

		// Clear our saved session data
		m_sessionManager.deleteSession(SocialUtil.SNID.GooglePlay);

		// call the listener
		if (listener != null) {
			listener.onRequestComplete(1);
		}
	}

	@Override
	public void unlockAchievement(String achievementId) {
		Log.d(TAG, "Unlocked achievement: " + achievementId);
		Games.Achievements.unlock(m_googleApiClient, achievementId);
	}

	@Override
	public void showAchievements() {
		Log.d(TAG, "Showing achievements");
		m_activity.startActivityForResult(
				Games.Achievements.getAchievementsIntent(m_googleApiClient),
				GOOGLE_PLAY_SHOW_ACHIEVEMENTS_REQUEST_CODE);
	}

	/*****************MiSocial public routine fulfillment Ending******************/

	/**
	 * Helper class for retrieving an OAuth token for Google Plus services.
	 */
	private class TokenFetcher extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... zid) {
			m_accessToken = null;
			try {
				Log.i(TAG, "Getting token for account: " + m_accountName);

				String scopeToken = "oauth2:https://www.googleapis.com/auth/plus.login";
				// Stored as "nat|21|<app id>|<Google token>". For app id 5000 and token abc this
				// is "nat|21|5000|abc".
				m_accessToken = "nat|21|"
						+ MiSocial.getInstance().getZLiveAppId() + "|"
						+ GoogleAuthUtil.getToken(m_context, m_accountName, scopeToken);

				Log.i(TAG, "Final AccessToken obtained");

				// The session is built from this login and replaces any stored one.
				GooglePlayUserSession playSession = new GooglePlayUserSession(
						zid[0], MiSocial.getInstance().getZLiveAppId(),
						m_googleSnuid, m_accessToken, 0L);
				m_sessionManager.addSession(SocialUtil.SNID.GooglePlay, playSession);

			} catch (GooglePlayServicesAvailabilityException playEx) {
				Log.e(TAG, "Google play services unavailable: " + playEx.getMessage(), playEx);
			} catch (UserRecoverableAuthException recoverableException) {
				Log.e(TAG, "UserRecoverableAuthException exception: " + recoverableException.getMessage(), recoverableException);
			} catch (GoogleAuthException authEx) {
				Log.e(TAG, "GoogleAuthException authentication exception: " + authEx.getMessage(), authEx);
			} catch (IOException ioEx) {
				Log.e(TAG, "IOException error encountered: " + ioEx.getMessage());
			}

			// The zid is returned even after a failure. onPostExecute judges success only by
			// m_accessToken.
			return zid[0];
		}

		@Override
		protected void onPostExecute(String zid) {
			Log.i(TAG, "Got token: " + (m_accessToken != null) + " for zid: " + zid);

			// Runs on the main thread. A failed fetch disconnects the client, removes the session
			// and reports 405.
			if (m_accessToken == null) {
				// Get Session Token failed for some reason. We need to
				// disconnect from google play
				if (m_googleApiClient.isConnected()) {
					m_googleApiClient.disconnect();
				}

				m_sessionManager.deleteSession(SocialUtil.SNID.GooglePlay);
				// the token fetch failed. Need to call the listener
				// of the connect to sn
				notifyListener(405, "Get Token Failed");
			} else {
				// the zid fetch is done. Need to call the listener of the
				// connect to sn
				notifyListener(-1, zid);
			}
		}
	}
}
