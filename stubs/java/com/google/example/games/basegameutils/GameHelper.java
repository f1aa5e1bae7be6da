/*
 * Stand-in for Google's Play Games sample helper (basegameutils.GameHelper): signs in through the
 * Google Play services stand-in's GoogleApiClient and tells its listener the outcome.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final int CLIENT_GAMES = 1;
    static final int RC_RESOLVE = 9001;
    private static final String TAG = "GameHelper";

    public interface GameHelperListener {
        void onSignInFailed(SignInFailureReason reason);

        void onSignInSucceeded();
    }

    public static class SignInFailureReason {
        private final int mServiceErrorCode;

        public SignInFailureReason(int serviceErrorCode) {
            mServiceErrorCode = serviceErrorCode;
        }

        public int getServiceErrorCode() {
            return mServiceErrorCode;
        }
    }

    private final Activity mActivity;
    private GoogleApiClient mApiClient;
    private GameHelperListener mListener;
    private boolean mConnectOnStart = true;
    private boolean mExpectingResolution;
    private boolean mDebugLog;

    /**
     * clientsToUse is ignored, so setup always adds only Games.API. The sample helper adds the
     * clients its flags name.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        mApiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    public GoogleApiClient getApiClient() {
        return mApiClient;
    }

    public boolean isExpectingResolution() {
        return mExpectingResolution;
    }

    public void onStart(Activity activity) {
        if (mConnectOnStart) {
            mApiClient.connect();
        }
    }

    public void onStop() {
        mApiClient.disconnect();
    }

    /** The result of a sign-in resolution: signs in again when it went through, else fails. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_RESOLVE || !mExpectingResolution) {
            return;
        }
        mExpectingResolution = false;
        if (resultCode == Activity.RESULT_OK) {
            mApiClient.connect();
        } else {
            mListener.onSignInFailed(new SignInFailureReason(ConnectionResult.SIGN_IN_REQUIRED));
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (mDebugLog) Log.d(TAG, "onConnected");
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (mDebugLog) Log.d(TAG, "onConnectionSuspended " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                mExpectingResolution = true;
                result.startResolutionForResult(mActivity, RC_RESOLVE);
                return;
            } catch (Exception e) {
                mExpectingResolution = false;
            }
        }
        mListener.onSignInFailed(new SignInFailureReason(result.getErrorCode()));
    }
}
