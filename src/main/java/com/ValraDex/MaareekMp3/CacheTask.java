/*
 * Subclasses read the source in doInBackground and return a TrackMetadata or null, and
 * onPostExecute hands that result to the listener given at construction.
 */
package com.ValraDex.MaareekMp3;

import android.os.AsyncTask;

/**
 * Base of the track info fetches. A fetch takes one source (a URL or an AssetFileDescriptor) and
 * ends on the main thread with a call to its listener; a cancelled fetch calls no listener.
 */
public abstract class CacheTask extends AsyncTask<Object, Void, Object> {

    /** Hears the end of a fetch. */
    public interface ProgressListener {
        /**
         * Called once, with done true, when the fetch has ended. metadata is its TrackMetadata, null
         * when the source could not be read; unused is always null.
         */
        void onProgress(boolean done, Object metadata, Object unused);
    }

    private final ProgressListener listener;

    protected CacheTask(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        // AsyncTask calls onPostExecute only for fetches that were not cancelled, so the listener
        // hears each completed fetch once, with done true.
        listener.onProgress(true, result, null);
    }
}
