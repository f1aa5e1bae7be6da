/*
 * Stand-in for the ad service's full-screen ads (part of the ad service stand-in, see
 * DefaultAdFactory), shared by InterstitialAd and PrestitialAd: precache requests an ad for the
 * slot and holds a placeholder; display shows it over the game as a solid teal screen with a Close
 * button, once; closing it dismisses it. Each step is logged under the tag "MeldelixAds".
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

abstract class FullScreenAd {
    private static final int PLACEHOLDER_COLOR = 0xFF00695C;

    private final Activity mActivity;
    private final DefaultAdFactory mFactory;
    final String mSlotName;
    private boolean mLoaded = false;

    FullScreenAd(Activity activity, String slotName, DefaultAdFactory factory) {
        mActivity = activity;
        mSlotName = slotName;
        mFactory = factory;
    }

    abstract void onLoaded();

    abstract void onDisplayed();

    abstract void onDismissed();

    public void precache() {
        mFactory.requestAd(mSlotName);
        mLoaded = true;
        onLoaded();
    }

    /**
     * Shows the loaded placeholder and answers true, or answers false when none is loaded.
     */
    boolean display() {
        if (!mLoaded) {
            return false;
        }
        mLoaded = false;

        final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout screen = new FrameLayout(mActivity);
        screen.setBackgroundColor(PLACEHOLDER_COLOR);
        Button close = new Button(mActivity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        screen.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(screen);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.i(DefaultAdFactory.LOG_TAG, mSlotName + " dismissed");
                onDismissed();
            }
        });
        dialog.show();
        Log.i(DefaultAdFactory.LOG_TAG, mSlotName + " displayed");
        onDisplayed();
        return true;
    }
}
