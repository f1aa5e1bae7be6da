/*
 * Opens a URL in whichever app handles it by sending a view intent from the application context on
 * the UI thread.
 */
package com.meldelix.wordtilt.jni.managers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.util.Log;
import com.meldelix.wordtilt.util.ThreadUtils;

public class URLManager {
    private static final String TAG = URLManager.class.getSimpleName();

    /**
     * Returns true once the URL is non-empty and parses and the launch has been handed off.
     * Whether an app was actually found is only logged, never returned.
     */
    public static boolean openURL(String url) {
        boolean ret = false;

        if (!TextUtils.isEmpty(url)) {
            Uri uri = null;
            try {
                uri = Uri.parse(url);
            } catch (Exception e) {
                Log.e(TAG, "Could not parse url=" + url, e);
            }
            if (null != uri) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK is needed because the intent is started from the application context
                // rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ThreadUtils.runOnUiThreadImmediate(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WordTiltApplication.getInstance().getApplicationContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "No activity opens url=" + url, e);
                        }
                    }
                });

                ret = true;
            }
        }

        return ret;
    }
}
