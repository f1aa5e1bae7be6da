/*
 * Runs at most one tracked AsyncTask at a time and merges repeated refresh requests into a single
 * follow-up run. executeIfNecessary starts a task built by onCreateAsyncTask when none is current;
 * otherwise it only sets mDirty. The task reports back through onCompleted or onCancelled, which
 * clear the current task; a completed run with mDirty set starts another, while a cancelled one
 * drops the request. The methods that touch this state are synchronized on the tasker.
 */
package com.meldelix.wordtilt.util.async;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

public abstract class AsyncTasker<Progress, Result> implements IAsyncTaskCompletionListener<AsyncTask<Void, Progress, Result>> {
    @Nullable
    private AsyncTask<Void, Progress, Result> mCurrentAsyncTask;
    /**
     * Set when a refresh is asked for while a task is current; cleared by each execute and by
     * cancel.
     */
    private boolean mDirty;
    private final ExecutorService mExecutorService;

    /**
     * @deprecated Please use {@link #AsyncTasker(String)}.
     */
    @Deprecated
    public AsyncTasker() {
        // Single-thread pool whose threads get the default names.
        this(ExecutorServiceUtils.newThreadPoolExecutorService(1));
    }

    public AsyncTasker(final String pThreadName) {
        this(ExecutorServiceUtils.newThreadPoolExecutorService(1, pThreadName));
    }

    public AsyncTasker(final ExecutorService pExecutorService) {
        this.mExecutorService = pExecutorService;
    }

    public void onCompleted(final AsyncTask<Void, Progress, Result> pAsyncTask) {
        this.onCompletion(pAsyncTask, false);
    }

    public void onCancelled(final AsyncTask<Void, Progress, Result> pAsyncTask) {
        this.onCompletion(pAsyncTask, true);
    }

    public synchronized void executeIfNecessary() {
        if (this.mCurrentAsyncTask != null) {
            switch (this.mCurrentAsyncTask.getStatus()) {
                case PENDING:
                    // Do nothing.
                    break;
                case RUNNING:
                    // Mark us as dirty, so when the current execution has finished the data will be refreshed.
                    this.mDirty = true;
                    break;
                // A finished task stays current until its onCompleted clears it, so the request is
                // kept for onCompletion to rerun.
                case FINISHED:
                    this.mDirty = true;
                    break;
                default:
                    throw new IllegalStateException("Unexpected " + android.os.AsyncTask.Status.class.getSimpleName() + ": '" + this.mCurrentAsyncTask.getStatus() + "'.");
            }
        } else {
            this.execute();
        }
    }

    /**
     * Clears the slot first so execute, or a later executeIfNecessary, can install a new task.
     */
    private synchronized void onCompletion(final AsyncTask<Void, Progress, Result> pAsyncTask, final boolean pCancelled) {
        this.mCurrentAsyncTask = null;

        if (pCancelled) {
            this.mDirty = false;
        } else {
            // If we've been marked as dirty, execute again to refresh the data.
            if (this.mDirty) {
                this.execute();
            }
        }
    }

    private void execute() {
        // Cleared before the new task starts, so requests arriving during this run mark it dirty
        // again.
        this.mDirty = false;

        this.mCurrentAsyncTask = this.onCreateAsyncTask(this);

        // Null only when the third constructor was given null; then the platform's default execute
        // is used.
        if(this.mExecutorService != null) {
            this.mCurrentAsyncTask.executeOnExecutor(this.mExecutorService);
        } else {
            this.mCurrentAsyncTask.execute();
        }
    }

    protected abstract AsyncTask<Void, Progress, Result> onCreateAsyncTask(final IAsyncTaskCompletionListener<AsyncTask<Void, Progress, Result>> pAsyncTaskCompletionListener);

    public synchronized void cancel(final boolean pMayInterruptIfRunning) {
        if (this.mCurrentAsyncTask != null) {
            // Clearing the flag also stops a rerun if the task finishes normally before the cancel
            // takes effect.
            this.mDirty = false;
            this.mCurrentAsyncTask.cancel(pMayInterruptIfRunning);
        }
    }

    public synchronized void shutdown() {
        // The current task is cancelled with interruption before the pool stops accepting work.
        this.cancel(true);

        if(this.mExecutorService != null) {
            this.mExecutorService.shutdown();
        }
    }
}
