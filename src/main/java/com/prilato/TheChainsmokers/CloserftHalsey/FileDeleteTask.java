package com.prilato.TheChainsmokers.CloserftHalsey;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread. A file that is
 * already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleteResult(success);
    }
}
