package com.garvalio.rayvan;

/**
 * Track info of the audio file it is started with: its name, and the title, artist and album
 * tags, and its path.
 */
public class Audioplayer_1611605704_54c20c3ebd extends TrackInfoActivity {

    String lastStatusMessage;
    String niItemText;
    String nfoTitleText;
    String nfoArtistText;
    String nfoAlbumText;
    String nfoTypeText;
    String nfoPathText;
    boolean infoDialogStreaming;

    @Override
    AudioLoader.AudioCallback loadCallback(AudioItem audioitem) {
        return new ItemLoadCallback(this, audioitem);
    }

    void onItemLoaded(AudioItem audioitem, LoadResult loadresult) {
        showResult(loadresult, new InfoFailedRunnable(this),
                new ItemInfoRunnable(this, audioitem), new ItemInfoCallback(this, audioitem));
    }

    void getInfoDialog() {
        clearInfoText();
    }

    void updateInfoDialog() {
        setInfoText(R.string.track_name, niItemText,
                R.string.track_title, nfoTitleText,
                R.string.track_artist, nfoArtistText,
                R.string.track_album, nfoAlbumText,
                R.string.track_type, nfoTypeText,
                R.string.track_location, nfoPathText);
    }

    void infoDialogLogStreamsDialog() {
        removeDialog(2);
    }
}
