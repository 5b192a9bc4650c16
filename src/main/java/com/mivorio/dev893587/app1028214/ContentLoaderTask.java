/*
 * AsyncTask template: a subclass supplies load(), which runs in the background. doInBackground
 * records the outcome in invalid and errorMessage, and onPostExecute turns it into exactly one
 * callback. The order is onRequestStarted, any progress reports, then invalid, failed or complete.
 * A cancelled task gets onCancelled from AsyncTask instead of onPostExecute.
 */
package com.mivorio.dev893587.app1028214;

import android.os.AsyncTask;

/**
 * Loads a track's metadata from its input in the background. The callbacks arrive on the thread
 * that executed the task (the main thread); a cancelled task delivers none after cancel().
 */
abstract class ContentLoaderTask<P> extends AsyncTask<P, Long, TrackMetadata> {

    /** The screens other than Audio591018 ignore the first three, which do nothing by default. */
    interface RequestCallbacks {
        /** The task was executed without an input. */
        default void onRequestInvalid() {
        }

        default void onRequestStarted() {
        }

        /** total is -1 while unknown. */
        default void onRequestProgress(long bytes, long total) {
        }

        void onRequestComplete(TrackMetadata metadata);

        void onRequestFailed(String errorMessage);
    }

    private final RequestCallbacks callbacks;
    /**
     * Written in the background and read in onPostExecute; AsyncTask makes these writes visible to
     * the main thread.
     */
    private boolean invalid;
    private String errorMessage;

    ContentLoaderTask(RequestCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Runs in the background; any exception is reported through onRequestFailed. */
    abstract TrackMetadata load(P input) throws Exception;

    /** For load(): reports progress to the callbacks. */
    final void progress(long bytes, long total) {
        // The longs are boxed and arrive in onProgressUpdate as values[0] and values[1].
        publishProgress(bytes, total);
    }

    @Override
    protected void onPreExecute() {
        callbacks.onRequestStarted();
    }

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(P... inputs) {
        // Only inputs[0] is used; any further inputs are ignored.
        if (inputs.length == 0 || inputs[0] == null) {
            invalid = true;
            return null;
        }
        try {
            return load(inputs[0]);
        } catch (Exception e) {
            // A NullPointerException with no message, for example, gives
            // "java.lang.NullPointerException".
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // A progress report posted before cancel() may still arrive.
        if (!isCancelled()) {
            callbacks.onRequestProgress(values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (invalid) {
            callbacks.onRequestInvalid();
        } else if (metadata == null) {
            callbacks.onRequestFailed(errorMessage);
        } else {
            callbacks.onRequestComplete(metadata);
        }
    }
}
