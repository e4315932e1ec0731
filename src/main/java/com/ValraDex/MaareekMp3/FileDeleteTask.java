/*
 * Runs File.delete on each given path in the background and hands the combined outcome to an
 * optional callback on the main thread.
 */
package com.ValraDex.MaareekMp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one of them was
 * deleted. A file that is already gone counts as a failure.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so a call with no paths reports success.
        boolean result = true;
        for (String path : paths) {
            // &= still calls delete for every path after a failure: with paths a and b where a
            // fails, b is still deleted and the result is false.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed; the deletions still happen.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
