package com.garvalio.rayvan;

final class AudioplayerActivity_NoInfoRunnable implements Runnable {

    final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity_NoInfoRunnable(AudioplayerActivity this$02, AudioItem audioItem) {
	    this$0 = this$02;
		val$item = audioItem;
	}

	/**
	 * Fallback with no track info: only the title and location are filled in and the other fields
	 * are blank, before showing dialog 2.
	 */
	@Override
	public final void run() {
	    this$0.removeDialog(3);
	    AudioplayerActivity.access$5300(this$0);
	    AudioplayerActivity.access$5500(this$0);
	    this$0.trackInfoTitle = val$item.title;
	    this$0.trackInfoArtist = "";
	    this$0.trackInfoAlbum = "";
	    this$0.trackInfoGenre = "";
	    this$0.trackInfoComment = "";
	    this$0.trackInfoLocation = val$item.path;
	    AudioplayerActivity.access$5100(this$0);
	    this$0.trackInfoShown = true;
	    this$0.showDialog(2);
	}
}
