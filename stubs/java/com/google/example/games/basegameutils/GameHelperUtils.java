/*
 * Stand-in for Google's Play Games sample helper: names a Google Play services error code.
 */
package com.google.example.games.basegameutils;

import com.google.android.gms.common.ConnectionResult;

public class GameHelperUtils {
    public static String errorCodeToString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS(" + errorCode + ")";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING(" + errorCode + ")";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "SERVICE_VERSION_UPDATE_REQUIRED(" + errorCode + ")";
            case ConnectionResult.SERVICE_DISABLED:
                return "SERVICE_DISABLED(" + errorCode + ")";
            case ConnectionResult.SIGN_IN_REQUIRED:
                return "SIGN_IN_REQUIRED(" + errorCode + ")";
            // Codes the sample helper names, such as NETWORK_ERROR or DEVELOPER_ERROR, end up
            // here.
            default:
                return "Unknown error code " + errorCode;
        }
    }
}
