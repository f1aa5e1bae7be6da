/*
 * Loads a class by name through this class's own class loader, logging and returning null instead
 * of throwing when it is absent, so callers can test for optional libraries.
 */
package com.meldelix.sdk.zap.reflection;

import android.util.Log;

public class ReflectionClass {
    private static final String LOG_TAG = ReflectionClass.class.getSimpleName();

    private ReflectionClass() {}

    public static Class<?> load(final String className) {
        try {
            return ReflectionClass.class.getClassLoader().loadClass(className);
        }
        catch (final ClassNotFoundException e) {
            Log.e(LOG_TAG, className + " could not be found");
            return null;
        }
    }
}
