package com.garvalio.rayvan;

import android.widget.Toast;

final class Audioplayer_1611605704_9cb9d727ad_FailedRunnable implements Runnable {
    final Audioplayer_1611605704_9cb9d727ad this$0;

    Audioplayer_1611605704_9cb9d727ad_FailedRunnable(final Audioplayer_1611605704_9cb9d727ad this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
