/*
 * Looks up a public field, including an inherited one, once, and later reads it as an int or a
 * String with a fallback. A read that fails is logged and also gives the fallback.
 */
package com.meldelix.sdk.zap.reflection;

import android.util.Log;

import java.lang.reflect.Field;

public class ReflectionField {
    private static final String LOG_TAG = ReflectionField.class.getSimpleName();

    private final Field mField;

    public ReflectionField(final Class<?> cls, final String fieldName) {
        if (cls == null) {
            // A missing class yields a field that always reads as the default
            mField = null;
        }
        else {
            try {
                mField = cls.getField(fieldName);
            }
            catch (final NoSuchFieldException e) {
                // As in ReflectionMethod, a present class that lacks the field fails construction.
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Returns defaultValue when there is no field, the read fails or the value is not an Integer.
     */
    public int getInt(final Object receiver, final int defaultValue) {
        final Object result = get(receiver);
        // Only a boxed Integer counts: a short field holding 5 reads back as a Short, so the
        // fallback is returned.
        return (result instanceof Integer ? ((Integer) result).intValue() : defaultValue);
    }

    public String getString(final Object receiver, final String defaultValue) {
        final Object result = get(receiver);
        return (result instanceof String ? (String) result : defaultValue);
    }

    private Object get(final Object receiver) {
        if (mField == null) {
            return null;
        }
        try {
            // Pass null as the receiver for a static field; for an instance field it must be an
            // object of the declaring class.
            return mField.get(receiver);
        }
        catch (final IllegalAccessException e) {
            Log.e(LOG_TAG, "error reading field " + this, e);
            return null;
        }
    }

    @Override
    public String toString() {
        return (mField == null ? "<null>" : mField.getName());
    }
}
