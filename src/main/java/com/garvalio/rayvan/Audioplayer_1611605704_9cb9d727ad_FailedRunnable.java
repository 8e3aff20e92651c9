/*
 * Runs when the item could not be read: it closes progress dialog 3 and shows a long toast in
 * place of the info dialog.
 */
package com.garvalio.rayvan;

import android.widget.Toast;

final class Audioplayer_1611605704_9cb9d727ad_FailedRunnable implements Runnable {
    final Audioplayer_1611605704_9cb9d727ad owner;

    Audioplayer_1611605704_9cb9d727ad_FailedRunnable(final Audioplayer_1611605704_9cb9d727ad activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
