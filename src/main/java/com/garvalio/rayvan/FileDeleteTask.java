package com.garvalio.rayvan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files whose paths execute is given, off the main thread, then tells its Callback on
 * the main thread whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean okay);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean okay = true;
        for (String path : paths) {
            okay &= new File(path).delete();
        }
        return okay;
    }

    @Override
    protected void onPostExecute(Boolean okay) {
        callback.onResult(okay);
    }
}
