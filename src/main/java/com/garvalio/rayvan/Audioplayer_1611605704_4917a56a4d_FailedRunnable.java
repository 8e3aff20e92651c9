/*
 * When run, removes the owning activity's dialog 3 and shows a long toast saying track info could
 * not be obtained.
 */
package com.garvalio.rayvan;

import android.widget.Toast;

final class Audioplayer_1611605704_4917a56a4d_FailedRunnable implements Runnable {
    final Audioplayer_1611605704_4917a56a4d owner;

    Audioplayer_1611605704_4917a56a4d_FailedRunnable(Audioplayer_1611605704_4917a56a4d activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
