/*
 * Sends a callback id and a string payload to native code along with the pointer held by a
 * DefaultDelegate, so the game can route the answer.
 */
package com.meldelix.wordtilt.jni.managers;

import com.meldelix.wordtilt.jni.delegates.DefaultDelegate;

/**
 * Hands answers back to the game's callbacks.
 */
public class DelegateManager {
    public static void invokeDelegate(DefaultDelegate delegate, int callbackId, String data) {
        // A null delegate throws NullPointerException here, before native code is reached.
        nativeInvokeDelegate(delegate.getPointer(), callbackId, data);
    }

    private static native void nativeInvokeDelegate(long pointer, int callbackId, String data);
}
