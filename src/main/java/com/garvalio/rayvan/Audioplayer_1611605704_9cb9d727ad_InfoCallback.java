package com.garvalio.rayvan;

final class Audioplayer_1611605704_9cb9d727ad_InfoCallback implements InfoCallback {
    final Audioplayer_1611605704_9cb9d727ad this$0;
    final AudioItem item;

    Audioplayer_1611605704_9cb9d727ad_InfoCallback(final Audioplayer_1611605704_9cb9d727ad this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1611605704_9cb9d727ad.access$5300(this.this$0);
        this.this$0.trackTitle = this.item.title;
        // With no track info, artist, album and year are blanked rather than left from the
        // previous track.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The comment field is always blank, whether or not track info arrived.
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.item.description;
        Audioplayer_1611605704_9cb9d727ad.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1611605704_9cb9d727ad.access$5500(this.this$0);
        // All track fields and trackInfoShown are set before showDialog(2), so they are already in
        // place when the dialog is created.
        this.this$0.showDialog(2);
    }
}
