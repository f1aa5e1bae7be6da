/*
 * Opens URLs and launches other installed apps. launchBrowser hands the URL to URLRedirect and
 * returns its open result, while launchApplication asks the PackageManager for the package's
 * launch intent and starts it.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.meldelix.sdk.zap.mraid.util.URLRedirect;

public class IntentHelper {
    private static final String LOG_TAG = IntentHelper.class.getSimpleName();

    public static boolean launchBrowser (Context context, String url) {
        URLRedirect helper = new URLRedirect(url);
        return helper.open(context);
    }

    public static void launchApplication (Context context, String packageName) {
        try {
            // A null or empty package name does nothing. Any exception from the lookup or the
            // launch is caught, and it is logged only when AdLog is enabled.
            if (!TextUtils.isEmpty(packageName)) {
                PackageManager manager = context.getPackageManager();
                Intent intent = manager.getLaunchIntentForPackage(packageName);
                context.startActivity(intent);
            }
        }
        catch (Exception e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "could not launch app with package name: " + packageName);
            }
        }
    }
}
