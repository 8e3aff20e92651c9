package com.garvalio.rayvan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Reads an audio item's track info off the main thread; its callback hears on the main thread.
 */
public class AudioLoader extends AsyncTask<Void, Object, LoadResult> {

    /** Status codes -1 (the file is missing) and -3 (the media framework cannot read it) come
     *  before the result. */
    public interface AudioCallback {
        void onLoaded(LoadResult result);

        void onStatus(String message, int code);
    }

    private final AudioItem item;
    private final AudioCallback callback;

    private AudioLoader(AudioItem item, AudioCallback callback) {
        this.item = item;
        this.callback = callback;
    }

    public static void load(AudioItem item, AudioCallback callback) {
        new AudioLoader(item, callback).execute();
    }

    @Override
    protected LoadResult doInBackground(Void... params) {
        if (!new File(item.path).exists()) {
            publishProgress("File not found: " + item.path, -1);
            return new LoadResult(false, null);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.path);
            return new LoadResult(true, TrackInfo.read(retriever));
        } catch (RuntimeException e) {
            publishProgress("Unable to read " + item.path + ": " + e.getMessage(), -3);
            return new LoadResult(false, null);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // the tags are read already
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object... status) {
        callback.onStatus((String) status[0], (Integer) status[1]);
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        callback.onLoaded(result);
    }
}
