/*
 * Runs in place of the info callback when the item was read but has no tags. It closes progress
 * dialog 3 and clears the old text before the fields are rebuilt.
 */
package com.garvalio.rayvan;

final class Audioplayer_1611605704_9cb9d727ad_NoInfoRunnable implements Runnable {
    final Audioplayer_1611605704_9cb9d727ad owner;
    final AudioItem item;

    Audioplayer_1611605704_9cb9d727ad_NoInfoRunnable(final Audioplayer_1611605704_9cb9d727ad activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1611605704_9cb9d727ad.clearTrackInfo(this.owner);
        // Dropping dialog 2 this early is enough, since it is only built again at showDialog(2),
        // after the new text is set.
        Audioplayer_1611605704_9cb9d727ad.refreshUi(this.owner);
        // Fields are filled from the item alone, with every track-info field blank.
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audioplayer_1611605704_9cb9d727ad.updateDisplay(this.owner);
        this.owner.trackInfoShown = true;
        // Called only after the fields above are set.
        this.owner.showDialog(2);
    }
}
