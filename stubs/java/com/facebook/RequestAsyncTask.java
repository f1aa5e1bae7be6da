/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

/** Runs its requests on the main thread, where their callbacks are called, as the SDK's are. */
public class RequestAsyncTask {
    private final Request[] mRequests;

    public RequestAsyncTask(Request... requests) {
        mRequests = requests;
    }

    public RequestAsyncTask execute() {
        // Unlike the SDK's background AsyncTask, the requests themselves also run on the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : mRequests) {
                    request.complete();
                }
            }
        });
        return this;
    }
}
