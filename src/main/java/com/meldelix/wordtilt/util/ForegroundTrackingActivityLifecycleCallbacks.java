/*
 * Counts the activities that have been started and not yet stopped, driven by the application's
 * activity lifecycle callbacks. While that count is above zero, the app reports itself as in the
 * foreground. Only the start and stop callbacks change the counter, and the other callbacks do
 * nothing. The counter is atomic, so isInForeground and isInBackground can be read from any thread
 * while callbacks update it.
 */
package com.meldelix.wordtilt.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public class ForegroundTrackingActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds onActivityStarted calls minus onActivityStopped calls, and is expected never to go
     * below zero.
     */
    private final AtomicInteger mVisibleStack = new AtomicInteger();

    public boolean isInForeground() {
        return (mVisibleStack.get() > 0);
    }

    public boolean isInBackground() {
        return (mVisibleStack.get() == 0);
    }

    @Override
    public void onActivityCreated(Activity pActivity, Bundle pSavedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity pActivity) {
        mVisibleStack.incrementAndGet();
    }

    @Override
    public void onActivityResumed(Activity pActivity) {

    }

    @Override
    public void onActivityPaused(Activity pActivity) {

    }

    @Override
    public void onActivityStopped(Activity pActivity) {
        // A stop with no matching start drives the count to -1 and throws. For example, this
        // happens if the object is registered while an activity is already started. The counter
        // keeps the negative value, so from then on both isInForeground and isInBackground return
        // false.
        final int visibleStack = mVisibleStack.decrementAndGet();
        if (visibleStack < 0) {
            throw new ActivityLifecycleCallbacksUnderflowException();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity pActivity, Bundle pOutState) {

    }

    @Override
    public void onActivityDestroyed(Activity pActivity) {

    }


    public static class ActivityLifecycleCallbacksUnderflowException extends RuntimeException {

        private static final long serialVersionUID = -2491525285119457917L;

        public ActivityLifecycleCallbacksUnderflowException() {
            super();
        }

        public ActivityLifecycleCallbacksUnderflowException(final String pMessage) {
            super(pMessage);
        }

        public ActivityLifecycleCallbacksUnderflowException(final Throwable pThrowable) {
            super(pThrowable);
        }

        public ActivityLifecycleCallbacksUnderflowException(final String pMessage, final Throwable pThrowable) {
            super(pMessage, pThrowable);
        }
    }
}
