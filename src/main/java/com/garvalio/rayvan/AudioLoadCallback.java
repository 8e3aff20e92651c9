/*
 * Forwards loader events for one audio item to its Audioplayer_1611605704_3c02a473b7 owner: a
 * finished load goes to handleLoadResult together with the item, and a status message is kept as
 * the owner's errorMessage only for codes -3 or -1.
 */
package com.garvalio.rayvan;

final class AudioLoadCallback implements AudioLoader.AudioCallback
{
    final Audioplayer_1611605704_3c02a473b7 owner;
    final AudioItem item;

    AudioLoadCallback( Audioplayer_1611605704_3c02a473b7 player, final AudioItem audioItem )
    {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded( final LoadResult loadResult )
    {
        Audioplayer_1611605704_3c02a473b7.handleLoadResult( owner, item, loadResult );
    }

    @Override
    public final void onStatus( final String message, final int code )
    {
        // only these two codes carry a message worth keeping
        if ( code == -3 ||
             code == -1 )
        {
            // A later status with either code overwrites the message stored earlier.
            owner.errorMessage = message;
        }
    }
}
