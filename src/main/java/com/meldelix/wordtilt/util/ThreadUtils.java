/*
 * Gives app-wide access to two background executors and to posting work onto the main thread. The
 * enum's single constant builds a single-thread executor and a fixed pool of three threads when
 * the class is first used. Nothing in this class shuts those executors down. A static Handler
 * bound to the main looper carries every UI-thread post and cancel. Posting failures go through
 * this package's Log, which drops messages that have no Throwable.
 */
package com.meldelix.wordtilt.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum ThreadUtils {

    INSTANCE;

    private static String LOG_TAG = ThreadUtils.class.getSimpleName();

    private static final Handler UI_THREAD_HANDLER;

    private ExecutorService mSingleThreadExecutor;
    private ExecutorService mPooledThreadExecutor;

    static {
        // Being bound to the main looper means posts run on the UI thread, whichever thread loads
        // this class first.
        UI_THREAD_HANDLER = new Handler(Looper.getMainLooper());
    }

    ThreadUtils() {
        // Tasks sent to this executor run one at a time, in the order they were submitted.
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        // Up to three tasks run at once. Further tasks wait in the pool's queue.
        mPooledThreadExecutor = Executors.newFixedThreadPool(3);
    }

    private ExecutorService getSimpleExecutorServiceInstance() {
        return mSingleThreadExecutor;
    }

    private ExecutorService getPooledExecutorServiceInstance() {
        return mPooledThreadExecutor;
    }

    public static ExecutorService getSimpleExecutorService(){
        return INSTANCE.getSimpleExecutorServiceInstance();
    }

    public static ExecutorService getPooledExecutorService(){
        return INSTANCE.getPooledExecutorServiceInstance();
    }

    /**
     * On the UI thread, the runnable runs at once, ahead of anything already queued, and the
     * result is true. On any other thread it is posted instead, and the result is whatever the
     * post returned.
     */
    public static boolean runOnUiThreadImmediate(final Runnable pRunnable) {
        boolean result = false;
        if (isCallingOnUiThread()) {
            pRunnable.run();
            result = true;
        } else {
            result = runOnUiThread(pRunnable);
        }
        return result;
    }
    
    public static boolean runOnUiThread(final Runnable pRunnable) {
        boolean result = false;
        // A null runnable is not posted, so the result is false and an error log call is made.
        if (pRunnable != null) {
            result = UI_THREAD_HANDLER.post(pRunnable);
        }
        if (!result) {
            Log.e(LOG_TAG, "could not post runnable on UI thread");
        }
        return result;
    }

    public static boolean runOnUiThreadDelayed(final Runnable pRunnable, final long pDelayMillis) {
        boolean result = false;
        if (pRunnable != null) {
            // The delay is measured from the moment of posting. Returns false if the main looper
            // is exiting.
            result = UI_THREAD_HANDLER.postDelayed(pRunnable, pDelayMillis);
        }
        if (!result) {
            Log.e(LOG_TAG, "could not post delayed runnable on UI thread");
        }
        return result;
    }

    /**
     * Removes every pending post of this exact runnable instance, delayed or not. A run that has
     * already started is not stopped.
     */
    public static void cancelRunOnUiThreadDelayed(final Runnable pRunnable) {
        if (pRunnable != null) {
            UI_THREAD_HANDLER.removeCallbacks(pRunnable);
        }
    }

    /**
     * The argument is ignored. The result comes only from comparing the current thread with the
     * main looper's thread.
     */
    public static boolean isCallingOnUiThread(final Object pObject) {
        final Thread mainThread = Looper.getMainLooper().getThread();
        final Thread currentThread = Thread.currentThread();
        return (mainThread == currentThread);
    }

    public static boolean isCallingOnUiThread() {
        return ThreadUtils.isCallingOnUiThread(null);
    }
    
    /**
     * Returns whether the actual thread matches the expected one. On a mismatch it also logs an
     * error and the stack frames, but through this package's Log those calls have no effect.
     */
    public static boolean assertIsOnUiThread(boolean pShouldBeOnUiThread) {
        final boolean onUiThread = isCallingOnUiThread();
        if (pShouldBeOnUiThread != onUiThread) {
            StackTraceElement[] dump = Thread.currentThread().getStackTrace();
            Log.e(LOG_TAG, String.format(Locale.ENGLISH,
                    "Assert failure: expected to be on %sUI thread, but was on %sUI thread. Please log the following stack trace as a bug.",
                    pShouldBeOnUiThread ? "" : "non-", onUiThread ? "" : "non-"));
            // start from 2 to not include the 0 thread & 1 assert method.
            for (int i = 2; i < dump.length; i++) {
                Log.e(LOG_TAG, "\t".concat(dump[i].toString()));
            }
        }
        return pShouldBeOnUiThread == onUiThread;
    }
    
}
