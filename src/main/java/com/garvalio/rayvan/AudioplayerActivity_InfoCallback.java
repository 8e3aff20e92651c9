package com.garvalio.rayvan;

final class AudioplayerActivity_InfoCallback implements InfoCallback {

    final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity_InfoCallback(AudioplayerActivity this$02, AudioItem audioItem) {
	    this$0 = this$02;
		val$item = audioItem;
	}

	/**
	 * Overwrites every trackInfo field before showing dialog 2, so nothing from an earlier item
	 * carries over.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    this$0.removeDialog(3);
	    AudioplayerActivity.access$5300(this$0);
	    this$0.trackInfoTitle = val$item.title;
	    if (trackInfo != null) {
	        this$0.trackInfoArtist = trackInfo.artist;
	        this$0.trackInfoAlbum = trackInfo.album;
	        this$0.trackInfoGenre = trackInfo.genre;
	    } else {
	        // With no info returned, the fields are blanked rather than left holding the previous
	        // track's values.
	        this$0.trackInfoArtist = "";
	        this$0.trackInfoAlbum = "";
	        this$0.trackInfoGenre = "";
	    }
	    this$0.trackInfoComment = "";
	    this$0.trackInfoLocation = val$item.path;
	    AudioplayerActivity.access$5100(this$0);
	    this$0.trackInfoShown = true;
	    AudioplayerActivity.access$5500(this$0);
	    this$0.showDialog(2);
	}
}
