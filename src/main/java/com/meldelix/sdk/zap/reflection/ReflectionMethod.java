/*
 * Wraps a public method looked up by reflection and calls it with typed results, turning a missing
 * class or a failed call into null or a caller-supplied default instead of an exception. The
 * constructor resolves the Method once, and invokeObject performs the call. invokeObjectOfType
 * checks the type of the result, and the String, boolean and int helpers build on it.
 */
package com.meldelix.sdk.zap.reflection;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionMethod {
    private static final String LOG_TAG = ReflectionMethod.class.getSimpleName();

    private final Method mMethod;

    /**
     * Uses getMethod, so only public methods, inherited ones included, are found; a present class
     * lacking the method throws an IllegalArgumentException wrapping the lookup failure.
     */
    public ReflectionMethod(final Class<?> cls, final String methodName, final Class<?>... argumentTypes) {
        if (cls == null) {
            // A missing class yields a method that is never invoked
            mMethod = null;
        }
        else {
            try {
                mMethod = cls.getMethod(methodName, argumentTypes);
            }
            catch (final NoSuchMethodException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public boolean hasMethod() {
        return (mMethod != null);
    }

    /**
     * A null receiver invokes a static method. Exceptions thrown by the target and access failures
     * are logged and give null, while other reflection errors, such as wrong argument types,
     * propagate.
     */
    public Object invokeObject(final Object receiver, final Object... arguments) {
        final Object result;
        if (mMethod == null) {
            result = null;
        }
        else {
            try {
                result = mMethod.invoke(receiver, arguments);
            }
            catch (final InvocationTargetException e) {
                Log.e(LOG_TAG, "error calling method " + this, e);
                return null;
            }
            catch (final IllegalAccessException e) {
                Log.e(LOG_TAG, "error calling method " + this, e);
                return null;
            }
        }
        return result;
    }

    /**
     * A null result passes through as null, and a result of another type, for example an Integer
     * when cls is String, gives defaultValue. When no method was resolved, it returns null even if
     * a default is given.
     */
    public <Type> Type invokeObjectOfType(final Object receiver, final Class<Type> cls, final Type defaultValue, final Object... arguments) {
        if (mMethod == null) {
            return null;
        }

        final Object result = invokeObject(receiver, arguments);
        if (result == null || cls.isInstance(result)) {
            return cls.cast(result);
        }
        return defaultValue;
    }

    public String invokeString(final Object receiver, final String defaultValue, final Object... arguments) {
        return invokeObjectOfType(receiver, String.class, defaultValue, arguments);
    }

    public boolean invokeBoolean(final Object receiver, final boolean defaultValue, final Object... arguments) {
        // Passing null as the default sends both a null result and a non-Boolean one to
        // defaultValue here; for example, a String result returns defaultValue.
        final Boolean result = invokeObjectOfType(receiver, Boolean.class, null, arguments);
        return (result != null ? result.booleanValue() : defaultValue);
    }

    public int invokeInt(final Object receiver, final int defaultValue, final Object... arguments) {
        final Integer result = invokeObjectOfType(receiver, Integer.class, null, arguments);
        return (result != null ? result.intValue() : defaultValue);
    }

    @Override
    public String toString() {
        // Appears in the error log messages of invokeObject.
        return (mMethod == null ? "<null>" : mMethod.getName());
    }
}
