/*
 * Fills the player's info fields for one item once track info arrives: the item gives name and
 * path, and the track info gives title, artist and album, or empty strings when it is null. It
 * then removes dialog 3, updates and marks the info dialog, refreshes the UI and shows dialog 2.
 */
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
        player.removeDialog(3);
        player.clearTrackInfo();
        player.infoNameText = item.title;
        if(trackinfo != null) {
            player.infoTitleText = trackinfo.title;
            player.infoArtistText = trackinfo.artist;
            player.infoAlbumText = trackinfo.album;
        } else {
            player.infoTitleText = "";
            player.infoArtistText = "";
            player.infoAlbumText = "";
        }
        player.infoTypeText = "";
        player.infoPathText = item.path;
        player.updateInfoDialog();
        player.infoDialogShown = true;
        player.refreshUi();
        player.showDialog(2);
    }
}
