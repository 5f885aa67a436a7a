package com.dev.app.hala.turq;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told on the main thread whether every file was deleted.
     */
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return (success);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (null != callback) {
            callback.onDeleted(success);
        }
    }
}
