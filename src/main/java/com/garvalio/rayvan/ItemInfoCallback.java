package com.garvalio.rayvan;

final class ItemInfoCallback implements InfoCallback {

    final Audioplayer_1611605704_54c20c3ebd player;
    final AudioItem item;

    ItemInfoCallback(Audioplayer_1611605704_54c20c3ebd audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
        player.getInfoDialog();
        player.niItemText = item.title;
        // A null trackinfo leaves the fields blank, so no text remains from the previous item.
        if(trackinfo != null) {
            player.nfoTitleText = trackinfo.title;
            player.nfoArtistText = trackinfo.artist;
            player.nfoAlbumText = trackinfo.album;
        } else {
            player.nfoTitleText = "";
            player.nfoArtistText = "";
            player.nfoAlbumText = "";
        }
        player.nfoTypeText = "";
        player.nfoPathText = item.path;
        // All text fields are set before the dialog is refreshed.
        player.updateInfoDialog();
        player.infoDialogStreaming = true;
        player.infoDialogLogStreamsDialog();
        player.showDialog(2);
    }
}
