/*
 * Each path is deleted on AsyncTask's worker thread, and the combined result reaches the callback
 * on the main thread.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultCallback {
        void onResult(boolean result);
    }

    private final ResultCallback callback;

    public FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths give false; &= goes on deleting after a failure, so three paths with the second
        // missing report false but still delete the first and third.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) callback.onResult(result);
    }
}
