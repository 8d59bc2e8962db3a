/*
 * Runs the deletions on the AsyncTask worker thread and delivers one combined result to the
 * callback on the main thread.
 */
package com.miritix.petertosh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells the callback on the main
 * thread whether all of them are gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean succeeded);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            File file = new File(path);
            // A path with no file counts as already deleted, so only a file that exists but cannot
            // be removed makes the result false. The loop keeps going after a failure.
            if (file.exists() && !file.delete()) {
                succeeded = false;
            }
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (callback != null) {
            callback.onResult(succeeded);
        }
    }
}
