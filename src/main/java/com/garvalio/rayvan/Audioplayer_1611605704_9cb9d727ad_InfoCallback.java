/*
 * When track info arrives for an item, fills the owning activity's track fields, refreshes its
 * display and swaps one of its dialogs for another.
 */
package com.garvalio.rayvan;

final class Audioplayer_1611605704_9cb9d727ad_InfoCallback implements InfoCallback {
    final Audioplayer_1611605704_9cb9d727ad owner;
    final AudioItem item;

    Audioplayer_1611605704_9cb9d727ad_InfoCallback(final Audioplayer_1611605704_9cb9d727ad activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields change, and dialog 2 is shown only after the
        // display and UI are refreshed.
        this.owner.removeDialog(3);
        Audioplayer_1611605704_9cb9d727ad.clearTrackInfo(this.owner);
        this.owner.trackTitle = this.item.title;
        // With null info, artist, album and year become empty strings; the title and description
        // always come from the item.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audioplayer_1611605704_9cb9d727ad.updateDisplay(this.owner);
        this.owner.trackInfoShown = true;
        Audioplayer_1611605704_9cb9d727ad.refreshUi(this.owner);
        this.owner.showDialog(2);
    }
}
