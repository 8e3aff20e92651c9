/*
 * Failure handler that handleLoadResult gives showResult: it closes dialog 3 and shows a long
 * toast, leaving every trackInfo field untouched.
 */
package com.garvalio.rayvan;

import android.widget.Toast;

final class AudioplayerActivity_FailedRunnable implements Runnable {

    final AudioplayerActivity owner;

	AudioplayerActivity_FailedRunnable(AudioplayerActivity activity) {
	    owner = activity;
	}

	@Override
	public final void run() {
	    owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
