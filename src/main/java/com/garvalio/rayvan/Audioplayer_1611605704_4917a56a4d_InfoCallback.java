/*
 * Takes the track info result for one audio item, fills the owning activity's info fields, updates
 * its display, and replaces dialog 3 with dialog 2.
 */
package com.garvalio.rayvan;

final class Audioplayer_1611605704_4917a56a4d_InfoCallback implements InfoCallback {
    final Audioplayer_1611605704_4917a56a4d owner;
    final AudioItem item;

    Audioplayer_1611605704_4917a56a4d_InfoCallback(Audioplayer_1611605704_4917a56a4d activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first, whether or not info arrived.
        this.owner.removeDialog(3);
        Audioplayer_1611605704_4917a56a4d.clearTrackInfo(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null info still shows dialog 2, with artist, album and year left blank; title and path
        // always come from the item.
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoYear = info.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }

        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1611605704_4917a56a4d.updateDisplay(this.owner);
        // The flag is set before refreshUi, so the refresh sees the info as shown.
        this.owner.infoShown = true;
        Audioplayer_1611605704_4917a56a4d.refreshUi(this.owner);
        this.owner.showDialog(2);
    }
}
