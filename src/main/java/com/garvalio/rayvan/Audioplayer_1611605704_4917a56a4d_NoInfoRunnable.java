/*
 * Handler that handleLoadResult gives showResult; it writes the owner's package-private fields
 * directly and redraws through the owner's static helpers.
 */
package com.garvalio.rayvan;

/**
 * Fallback that shows dialog 2 with only the item's title and path, with every other info field
 * empty.
 */
final class Audioplayer_1611605704_4917a56a4d_NoInfoRunnable implements Runnable {
    final Audioplayer_1611605704_4917a56a4d owner;
    final AudioItem item;

    Audioplayer_1611605704_4917a56a4d_NoInfoRunnable(Audioplayer_1611605704_4917a56a4d activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1611605704_4917a56a4d.clearTrackInfo(this.owner);
        // Dialog 2 is dropped before the fields change, so the showDialog(2) below builds a new
        // one from them.
        Audioplayer_1611605704_4917a56a4d.refreshUi(this.owner);
        this.owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        // Must follow the field writes, or the info text would show the previous item's values.
        Audioplayer_1611605704_4917a56a4d.updateDisplay(this.owner);
        this.owner.infoShown = true;
        this.owner.showDialog(2);
    }
}
