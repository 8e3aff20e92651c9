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
        // Same dialog as ItemInfoCallback, but with no track info. Every text field is blanked so
        // no text from the previous item remains.
        player.removeDialog(3);
        player.getInfoDialog();
        player.infoDialogLogStreamsDialog();
        player.niItemText = item.title;
        player.nfoTitleText = "";
        player.nfoArtistText = "";
        player.nfoAlbumText = "";
        player.nfoTypeText = "";
        player.nfoPathText = item.path;
        player.updateInfoDialog();
        player.infoDialogStreaming = true;
        player.showDialog(2);
    }
}
