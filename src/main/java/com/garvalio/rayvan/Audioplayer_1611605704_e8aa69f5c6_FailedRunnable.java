package com.garvalio.rayvan;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a toast instead of the info dialog.
 */
final class Audioplayer_1611605704_e8aa69f5c6_FailedRunnable
    implements Runnable
{

    final Audioplayer_1611605704_e8aa69f5c6 this$0;

    Audioplayer_1611605704_e8aa69f5c6_FailedRunnable(Audioplayer_1611605704_e8aa69f5c6 audioplayer_1611605704_e8aa69f5c6)
    {
        this$0 = audioplayer_1611605704_e8aa69f5c6;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
