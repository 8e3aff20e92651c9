/*
 * Shows one audio file's tags in dialog 2. handleLoadResult picks a handler that fills the track
 * fields, calls updateDisplay to build the dialog text and refreshUi to drop the old dialog, then
 * shows dialog 2.
 */
package com.garvalio.rayvan;

/**
 * Track info of the audio file it is started with: title, artist, album, year and description.
 */
public class Audioplayer_1611605704_9cb9d727ad extends TrackInfoActivity {
    /**
     * Status text kept by the load callback for codes -3 and -1.
     */
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoShown;

    @Override
    AudioLoader.AudioCallback loadCallback(final AudioItem item) {
        return new Audioplayer_1611605704_9cb9d727ad_LoadCallback(this, item);
    }

    static void handleLoadResult(final Audioplayer_1611605704_9cb9d727ad activity, final AudioItem item, final LoadResult loadResult) {
        activity.showResult(loadResult, new Audioplayer_1611605704_9cb9d727ad_FailedRunnable(activity),
                new Audioplayer_1611605704_9cb9d727ad_NoInfoRunnable(activity, item), new Audioplayer_1611605704_9cb9d727ad_InfoCallback(activity, item));
    }

    static void clearTrackInfo(final Audioplayer_1611605704_9cb9d727ad activity) {
        activity.clearInfoText();
    }

    static void updateDisplay(final Audioplayer_1611605704_9cb9d727ad activity) {
        // Labels and values alternate in pairs, and an empty or null value, such as a missing
        // year, gets no line.
        activity.setInfoText(R.string.track_title, activity.trackTitle,
                R.string.track_artist, activity.trackArtist,
                R.string.track_album, activity.trackAlbum,
                R.string.track_year, activity.trackYear,
                R.string.track_comment, activity.trackComment,
                R.string.track_description, activity.trackDescription);
    }

    /**
     * showDialog reuses a dialog it made before, so removing it makes showDialog(2) build it again
     * with the new text.
     */
    static void refreshUi(final Audioplayer_1611605704_9cb9d727ad activity) {
        activity.removeDialog(2);
    }
}
