/*
 * Deletion runs on a worker thread in doInBackground, and the single yes or no reaches the
 * listener through onPostExecute on the main thread.
 */
package com.ixlerel.dev14664.app746455;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean isSuccess);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted. After a failure the loop keeps
            // going, so the others are still tried; an empty list of paths gives true.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        listener.onDeleteResult(isSuccess);
    }
}
