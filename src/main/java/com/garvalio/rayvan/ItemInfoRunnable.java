/*
 * Fills the player's info fields for one item with no track info: name and path come from the
 * item, and the other fields are cleared. Dialog 3 is removed first, and the info dialog is shown
 * as dialog 2.
 */
package com.garvalio.rayvan;

final class ItemInfoRunnable implements Runnable {

    final Audioplayer_1611605704_54c20c3ebd player;
    final AudioItem item;

    ItemInfoRunnable(Audioplayer_1611605704_54c20c3ebd audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.refreshUi();
        player.infoNameText = item.title;
        player.infoTitleText = "";
        player.infoArtistText = "";
        player.infoAlbumText = "";
        player.infoTypeText = "";
        player.infoPathText = item.path;
        player.updateInfoDialog();
        player.infoDialogShown = true;
        player.showDialog(2);
    }
}
