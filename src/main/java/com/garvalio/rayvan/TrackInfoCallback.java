/*
 * Fills the owner's track fields once track info for one item arrives: it closes dialog 3 and
 * clears the old info, then takes title, artist and album from the info, or empty strings when it
 * is null. It then sets name and path from the item, updates the display, marks the info ready,
 * refreshes the UI and shows dialog 2.
 */
package com.garvalio.rayvan;

final class TrackInfoCallback implements InfoCallback
{
    final Audioplayer_1611605704_3c02a473b7 owner;
    final AudioItem item;

    TrackInfoCallback( Audioplayer_1611605704_3c02a473b7 player, final AudioItem audioItem )
    {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo )
    {
        owner.removeDialog( 3 );
        Audioplayer_1611605704_3c02a473b7.clearTrackInfo(owner);
        owner.trackName = item.title;
        if ( trackInfo != null )
        {
            owner.title = trackInfo.title;
            owner.artist = trackInfo.artist;
            owner.album = trackInfo.album;
        }
        else
        {
            owner.title = "";
            owner.artist = "";
            owner.album = "";
        }
        owner.comment = "";
        owner.itemPath = item.path;
        Audioplayer_1611605704_3c02a473b7.updateDisplay(owner);
        // The flag is set before refreshUi and showDialog, so both see the info as ready.
        owner.infoReady = true;
        Audioplayer_1611605704_3c02a473b7.refreshUi(owner);
        owner.showDialog( 2 );
    }
}
