/*
 * When run, this removes dialog 3 from the owning activity and shows a long toast saying the track
 * info could not be obtained.
 */
package com.garvalio.rayvan;

import android.widget.Toast;

final class Audioplayer_1611605704_e8aa69f5c6_FailedRunnable
    implements Runnable
{

    final Audioplayer_1611605704_e8aa69f5c6 owner;

    Audioplayer_1611605704_e8aa69f5c6_FailedRunnable(Audioplayer_1611605704_e8aa69f5c6 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
