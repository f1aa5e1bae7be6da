/*
 * Callback an AsyncTask uses to report that it completed or was cancelled.
 */
package com.meldelix.wordtilt.util.async;

public interface IAsyncTaskCompletionListener<A extends AsyncTask<?, ?, ?>> {
    void onCompleted(final A pAsyncTask);

    void onCancelled(final A pAsyncTask);
}
