/*
 * Deletes every given path off the UI thread and tells the optional listener whether all of the
 * deletions succeeded.
 */
package com.mivorio.dev137436.app386011;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background; the result comes on the UI thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    DeleteFileTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starting at true means an empty path list reports success; the non-short-circuit &=
        // still tries each later path after a failure, and one failure makes the result false.
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null)
            listener.onDeleteResult(deleted);
    }
}
