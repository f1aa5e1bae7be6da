/*
 * Extends the platform AsyncTask so the thread running its start and end hooks carries the
 * subclass's simple name in between, and the end is reported to an optional listener.
 * onPostExecute and onCancelled both restore the saved name, clear it, run the superclass hook,
 * then call the listener's matching method, which is how AsyncTasker learns when to start another
 * run.
 */
package com.meldelix.wordtilt.util.async;

import javax.annotation.Nullable;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
    @Nullable
    private String mOldThreadName;
    /**
     * May be null; both end hooks check for null before calling it.
     */
    protected IAsyncTaskCompletionListener<AsyncTask<Params, Progress, Result>> mAsyncTaskCompletionListener;

    public AsyncTask(final IAsyncTaskCompletionListener<AsyncTask<Params, Progress, Result>> pAsyncTaskCompletionListener) {
        super();
        this.mAsyncTaskCompletionListener = pAsyncTaskCompletionListener;
    }

    @Override
    protected void onPreExecute() {
        // Saves the calling thread's name so onPostExecute or onCancelled can restore it; in
        // between, the thread carries this class's simple name.
        this.mOldThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName(this.getClass().getSimpleName());
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final Result pResult) {
        Thread.currentThread().setName(this.mOldThreadName);
        this.mOldThreadName = null;
        super.onPostExecute(pResult);

        // The listener runs last, after the thread name is restored and the superclass hook has
        // returned.
        if (this.mAsyncTaskCompletionListener != null) {
            this.mAsyncTaskCompletionListener.onCompleted(this);
        }
    }

    @Override
    protected void onCancelled() {
        Thread.currentThread().setName(this.mOldThreadName);
        this.mOldThreadName = null;
        super.onCancelled();

        if (this.mAsyncTaskCompletionListener != null) {
            this.mAsyncTaskCompletionListener.onCancelled(this);
        }
    }
}
