/*
 * Stand-in for the ad service's banner (part of the ad service stand-in, see DefaultAdFactory):
 * once created it requests an ad for its slot on the main thread, fills itself with a solid
 * placeholder colour and tells its delegate it loaded; shown, a loaded banner tells its delegate
 * it displayed. Each step is logged under the tag "MeldelixAds".
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    // The placeholder ad: a solid indigo bar.
    private static final int PLACEHOLDER_COLOR = 0xFF3F51B5;

    private final String mSlotName;
    private BannerAdDelegate mDelegate;
    private boolean mLoaded = false;

    BannerView(Activity context, String slotName, final DefaultAdFactory factory) {
        super(context);
        mSlotName = slotName;
        // Posted, so the delegate set right after creation hears of the load.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                factory.requestAd(mSlotName);
                setBackgroundColor(PLACEHOLDER_COLOR);
                mLoaded = true;
                if (mDelegate != null) {
                    mDelegate.onLoadedAd(mSlotName);
                }
            }
        });
    }

    public void setDelegate(BannerAdDelegate delegate) {
        mDelegate = delegate;
    }

    public void onViewShown() {
        Log.i(DefaultAdFactory.LOG_TAG, "banner " + mSlotName + " shown");
        if (mLoaded && mDelegate != null) {
            mDelegate.onDisplayedAd(mSlotName);
        }
    }

    public void onViewHidden() {
        Log.i(DefaultAdFactory.LOG_TAG, "banner " + mSlotName + " hidden");
    }
}
