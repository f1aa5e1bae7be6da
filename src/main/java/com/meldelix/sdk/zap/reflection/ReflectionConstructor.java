/*
 * Looks up a public constructor once by its parameter types and calls it later through
 * newInstance. Each checked reflection failure is logged under the class's simple name, with
 * toString naming the class in the message.
 */
package com.meldelix.sdk.zap.reflection;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ReflectionConstructor {
    private static final String LOG_TAG = ReflectionConstructor.class.getSimpleName();

    private final Constructor<?> mConstructor;

    public ReflectionConstructor(final Class<?> cls, final Class<?>... argumentTypes) {
        if (cls == null) {
            // A missing class yields a constructor that builds nothing
            mConstructor = null;
        }
        else {
            try {
                // getConstructor finds only public constructors whose parameter types match
                // exactly.
                mConstructor = cls.getConstructor(argumentTypes);
            }
            catch (final NoSuchMethodException e) {
                // As in ReflectionMethod, a present class that lacks the constructor fails
                // construction.
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Returns the new instance, or null when there is no constructor or it fails.
     */
    public Object invoke(final Object... arguments) {
        if (mConstructor == null) {
            return null;
        }
        try {
            // A wrong argument count or wrong argument types raise IllegalArgumentException, which
            // is not caught here.
            return mConstructor.newInstance(arguments);
        }
        catch (final InvocationTargetException e) {
            Log.e(LOG_TAG, "error calling constructor " + this, e);
        }
        catch (final InstantiationException e) {
            Log.e(LOG_TAG, "error calling constructor " + this, e);
        }
        catch (final IllegalAccessException e) {
            Log.e(LOG_TAG, "error calling constructor " + this, e);
        }
        return null;
    }

    @Override
    public String toString() {
        // Constructor.getName gives the declaring class's name, which is used in the log messages.
        return (mConstructor == null ? "<null>" : mConstructor.getName());
    }
}
