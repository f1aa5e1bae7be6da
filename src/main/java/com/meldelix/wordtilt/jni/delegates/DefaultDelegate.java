/*
 * Carries a native pointer as a long, so Java code can hold a game callback and hand it back
 * through DelegateManager.
 */
package com.meldelix.wordtilt.jni.delegates;

/**
 * The game's callback, held by the pointer the native side handed over.
 */
public class DefaultDelegate {
    private final long mPointer;

    public DefaultDelegate(long pointer) {
        mPointer = pointer;
    }

    public long getPointer() {
        return mPointer;
    }
}
