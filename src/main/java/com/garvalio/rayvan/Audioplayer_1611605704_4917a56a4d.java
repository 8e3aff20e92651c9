/*
 * Shows an audio file's title, artist, album, year and path in dialog 2. Its load callback records
 * status messages in lastError and hands the result to handleLoadResult. showResult gets a toast
 * runnable, a fallback that fills only title and path, and an info callback that also copies
 * artist, album and year from the TrackInfo.
 */
package com.garvalio.rayvan;

/**
 * Track info of the audio file it is started with: title, artist, album, year and path.
 */
public class Audioplayer_1611605704_4917a56a4d extends TrackInfoActivity {
    String lastError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Set by both filling handlers just before showDialog(2).
     */
    boolean infoShown;

    @Override
    AudioLoader.AudioCallback loadCallback(AudioItem audioItem) {
        return new Audioplayer_1611605704_4917a56a4d_LoadCallback(this, audioItem);
    }

    static void handleLoadResult(Audioplayer_1611605704_4917a56a4d activity, AudioItem audioItem, LoadResult loadResult) {
        activity.showResult(loadResult, new Audioplayer_1611605704_4917a56a4d_FailedRunnable(activity),
                new Audioplayer_1611605704_4917a56a4d_NoInfoRunnable(activity, audioItem), new Audioplayer_1611605704_4917a56a4d_InfoCallback(activity, audioItem));
    }

    static void clearTrackInfo(Audioplayer_1611605704_4917a56a4d activity) {
        activity.clearInfoText();
    }

    static void updateDisplay(Audioplayer_1611605704_4917a56a4d activity) {
        activity.setInfoText(R.string.track_title, activity.infoTitle,
                R.string.track_artist, activity.infoArtist,
                R.string.track_album, activity.infoAlbum,
                R.string.track_year, activity.infoYear,
                R.string.track_comment, activity.infoComment,
                R.string.track_location, activity.infoPath);
    }

    /**
     * Removing dialog 2 lets the next showDialog(2) build it anew from the current fields.
     */
    static void refreshUi(Audioplayer_1611605704_4917a56a4d activity) {
        activity.removeDialog(2);
    }
}
