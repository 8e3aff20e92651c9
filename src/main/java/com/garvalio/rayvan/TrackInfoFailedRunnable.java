/*
 * Runs when track info could not be fetched: closes dialog 3 and shows a long toast, using the
 * owner as the Context.
 */
package com.garvalio.rayvan;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    final Audioplayer_1611605704_3c02a473b7 owner;

    TrackInfoFailedRunnable( Audioplayer_1611605704_3c02a473b7 p )
    {
        this.owner = p;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
