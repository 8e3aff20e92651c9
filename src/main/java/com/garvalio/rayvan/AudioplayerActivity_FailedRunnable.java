package com.garvalio.rayvan;

import android.widget.Toast;

final class AudioplayerActivity_FailedRunnable implements Runnable {

    final AudioplayerActivity this$0;

	AudioplayerActivity_FailedRunnable(AudioplayerActivity this$02) {
	    this$0 = this$02;
	}

	@Override
	public final void run() {
	    this$0.removeDialog(3);
	    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
