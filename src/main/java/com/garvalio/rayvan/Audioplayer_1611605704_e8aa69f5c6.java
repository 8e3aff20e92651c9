/*
 * Shows one audio file's tags in dialog 2, like the other track-info screen but with genre and
 * file path in place of year and description. The load callback hands the result to
 * handleLoadResult, whose chosen handler fills the info fields and calls updateDisplay, then
 * refreshUi, before showing dialog 2.
 */
package com.garvalio.rayvan;

/**
 * Track info of the audio file it is started with: title, artist, album, genre and file.
 */
public class Audioplayer_1611605704_e8aa69f5c6 extends TrackInfoActivity
{
    /**
     * Status text kept by the load callback for codes -3 and -1.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoDialogShown;

    @Override
    AudioLoader.AudioCallback loadCallback(AudioItem audioitem)
    {
        return new Audioplayer_1611605704_e8aa69f5c6_LoadCallback(this, audioitem);
    }

    static void handleLoadResult(Audioplayer_1611605704_e8aa69f5c6 activity, AudioItem audioitem, LoadResult loadresult)
    {
        activity.showResult(loadresult, new Audioplayer_1611605704_e8aa69f5c6_FailedRunnable(activity),
            new Audioplayer_1611605704_e8aa69f5c6_NoInfoRunnable(activity, audioitem), new Audioplayer_1611605704_e8aa69f5c6_InfoCallback(activity, audioitem));
    }

    static void clearTrackInfo(Audioplayer_1611605704_e8aa69f5c6 activity)
    {
        activity.clearInfoText();
    }

    static void updateDisplay(Audioplayer_1611605704_e8aa69f5c6 activity)
    {
        activity.setInfoText(R.string.track_title, activity.infoTitle,
            R.string.track_artist, activity.infoArtist,
            R.string.track_album, activity.infoAlbum,
            R.string.track_genre, activity.infoGenre,
            R.string.track_comment, activity.infoComment,
            R.string.track_location, activity.infoPath);
    }

    static void refreshUi(Audioplayer_1611605704_e8aa69f5c6 activity)
    {
        // Lets showDialog(2) build the dialog again from the new text rather than reuse the old
        // one.
        activity.removeDialog(2);
    }
}
