/*
 * Static Java entry points that pass an Android context unchanged to two native methods.
 */
package com.meldelix.sdk.cxx;

import android.content.Context;

/**
 * Hands the Android context to the native side, which calls back into Java through it.
 */
public class CXXContext {
    public static void createCXXContext(Context context) {
        nativeCreateCXXContext(context);
    }

    public static void setAndroidContext(Context context) {
        nativeSetAndroidContext(context);
    }

    /**
     * Calling either wrapper before the library that defines these natives is loaded throws
     * UnsatisfiedLinkError.
     */
    private static native void nativeCreateCXXContext(Context context);

    private static native void nativeSetAndroidContext(Context context);
}
