/*
 * Fills the owner's fields for an item without track info, using the item's title and path and
 * empty strings elsewhere. Unlike TrackInfoCallback, it refreshes the UI right after clearing,
 * before the new fields and the ready flag are set.
 */
package com.garvalio.rayvan;

final class TrackInfoRunnable implements Runnable
{
    final Audioplayer_1611605704_3c02a473b7 owner;
    final AudioItem item;
    TrackInfoRunnable( Audioplayer_1611605704_3c02a473b7 p, final AudioItem audioItem )
    {
        this.owner = p;
        this.item = audioItem;
    }
    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Audioplayer_1611605704_3c02a473b7.clearTrackInfo(owner);
        Audioplayer_1611605704_3c02a473b7.refreshUi(owner);
        owner.trackName = item.title;
        owner.title = "";
        owner.artist = "";
        owner.album = "";
        owner.comment = "";
        owner.itemPath = item.path;
        Audioplayer_1611605704_3c02a473b7.updateDisplay(owner);
        owner.infoReady = true;
        owner.showDialog( 2 );
    }
}
