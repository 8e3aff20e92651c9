/*
 * Fills the screen's info fields from the tags and the item, then builds dialog 2's text and shows
 * it.
 */
package com.garvalio.rayvan;

final class Audioplayer_1611605704_e8aa69f5c6_InfoCallback implements InfoCallback
{
    final Audioplayer_1611605704_e8aa69f5c6 owner;
    final AudioItem item;

    Audioplayer_1611605704_e8aa69f5c6_InfoCallback(Audioplayer_1611605704_e8aa69f5c6 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1611605704_e8aa69f5c6.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            // A tag the file lacks is null here and gets no line in the text.
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoAlbum = "";
            owner.infoArtist = "";
            owner.infoGenre = "";
        }
        // Blank whatever the tags, so it never gets a line.
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1611605704_e8aa69f5c6.updateDisplay(owner);
        owner.infoDialogShown = true;
        // Done after updateDisplay so showDialog(2) builds a fresh dialog holding the new text.
        Audioplayer_1611605704_e8aa69f5c6.refreshUi(owner);
        owner.showDialog(2);
    }
}
