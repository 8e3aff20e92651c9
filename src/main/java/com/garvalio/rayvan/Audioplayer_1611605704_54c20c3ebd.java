/*
 * Shows an audio file's name, title, artist, album, type and path as info text. loadCallback binds
 * an ItemLoadCallback to this activity and item. onItemLoaded gives showResult a failure runnable
 * bound to the activity, plus a fallback runnable and an info callback bound to both the activity
 * and the item. updateInfoDialog passes the six fields to setInfoText as label and value pairs.
 */
package com.garvalio.rayvan;

/**
 * Track info of the audio file it is started with: its name, and the title, artist and album
 * tags, and its path.
 */
public class Audioplayer_1611605704_54c20c3ebd extends TrackInfoActivity {

    String lastStatusMessage;
    String infoNameText;
    String infoTitleText;
    String infoArtistText;
    String infoAlbumText;
    String infoTypeText;
    String infoPathText;
    boolean infoDialogShown;

    @Override
    AudioLoader.AudioCallback loadCallback(AudioItem audioitem) {
        return new ItemLoadCallback(this, audioitem);
    }

    void onItemLoaded(AudioItem audioitem, LoadResult loadresult) {
        showResult(loadresult, new InfoFailedRunnable(this),
                new ItemInfoRunnable(this, audioitem), new ItemInfoCallback(this, audioitem));
    }

    void clearTrackInfo() {
        clearInfoText();
    }

    void updateInfoDialog() {
        setInfoText(R.string.track_name, infoNameText,
                R.string.track_title, infoTitleText,
                R.string.track_artist, infoArtistText,
                R.string.track_album, infoAlbumText,
                R.string.track_type, infoTypeText,
                R.string.track_location, infoPathText);
    }

    /**
     * Drops dialog 2 so the next showDialog(2) builds it afresh.
     */
    void refreshUi() {
        removeDialog(2);
    }
}
