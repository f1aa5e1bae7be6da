/*
 * Stand-in for the AdColony video-ad SDK: no ad service is reachable here; resume and pause are
 * logged under the tag "AdColony".
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

public class AdColony {
    public static void resume(Activity activity) {
        // Only logs; AdColony itself keeps this activity to show its ads in.
        Log.i("AdColony", "resume " + activity.getClass().getSimpleName());
    }

    public static void pause() {
        Log.i("AdColony", "pause");
    }
}
