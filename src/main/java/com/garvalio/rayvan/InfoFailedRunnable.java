/*
 * Closes the player's dialog with id 3 and shows a long toast from the unable_to_get_track_info
 * string.
 */
package com.garvalio.rayvan;

import android.widget.Toast;

final class InfoFailedRunnable implements Runnable {

    final Audioplayer_1611605704_54c20c3ebd player;

    InfoFailedRunnable(Audioplayer_1611605704_54c20c3ebd audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
