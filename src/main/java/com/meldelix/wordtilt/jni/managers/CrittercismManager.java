/*
 * Constructing one starts Crittercism with the build's app id, but only when the build flag is on;
 * otherwise it does nothing.
 */
package com.meldelix.wordtilt.jni.managers;

import android.content.Context;

import com.crittercism.app.Crittercism;
import com.meldelix.wordtilt.util.constants.BuildConstants;

/**
 * Starts crash reporting when the build enables it.
 */
public class CrittercismManager {
    public CrittercismManager(Context context) {
        if (BuildConstants.CRITTERCISM_IS_ENABLED) {
            Crittercism.initialize(context, BuildConstants.CRITTERCISM_APP_ID);
        }
    }
}
