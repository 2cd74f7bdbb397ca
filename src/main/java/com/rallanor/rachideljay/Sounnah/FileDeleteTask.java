/*
 * Runs File.delete on each given path in an AsyncTask background thread and hands one combined
 * success flag to the optional listener on the main thread.
 */
package com.rallanor.rachideljay.Sounnah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteResultListener {
        void onResult(boolean success);
    }

    private final FileDeleteResultListener listener;

    public FileDeleteTask(FileDeleteResultListener listener) {
        this.listener = listener;
    }

    /**
     * Succeeds when none of the files exists afterwards, so a file already gone counts as
     * deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths at all the result is true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // delete answers false both when it fails and when the file is missing, so exists()
            // tells the two apart; one undeletable file makes the result false, but the remaining
            // paths are still tried.
            if (!file.delete() && file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener may be null, and the result is then dropped.
        if (this.listener != null)
            this.listener.onResult(success);
    }
}
