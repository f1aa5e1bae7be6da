/*
 * Opens the share screen with text and an image path on behalf of native code, starting it from
 * the application's current activity.
 */
package com.meldelix.wordtilt.jni.managers;

import android.app.Activity;
import android.content.Intent;

import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.ui.share.ShareActivity;
import com.meldelix.wordtilt.util.Log;
import com.meldelix.wordtilt.util.ThreadUtils;

public class ShareScreenService {
    private static final String TAG = ShareScreenService.class.getSimpleName();

    /**
     * The intent is built on the calling thread and started on the UI thread; with no current
     * activity, the request is logged and dropped.
     */
    public static void surfaceShareScreen(String textToShare, String imagePath) {
        final Activity activity = WordTiltApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            final Intent intent = new Intent(activity, ShareActivity.class);
            // Extras use these literal keys, so the receiving screen must read the same names.
            intent.putExtra("textToShare", textToShare);
            intent.putExtra("imagePath", imagePath);
            ThreadUtils.runOnUiThreadImmediate(new Runnable() {
                public void run() {
                    activity.startActivity(intent);
                }
            });
        } else {
            Log.e(TAG, "We have no activity, cannot start ShareActivity");
        }
    }
}
