/*
 * Fills the owner activity's track-info fields for one audio item from a track-info result, then
 * swaps dialog 3 for dialog 2. Title and location always come from the item. Artist, album and
 * genre come from the result, or are empty when it is null. The comment field is always empty.
 */
package com.garvalio.rayvan;

final class AudioplayerActivity_InfoCallback implements InfoCallback {

    final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity_InfoCallback(AudioplayerActivity activity, AudioItem audioItem) {
	    owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    owner.removeDialog(3);
	    AudioplayerActivity.clearTrackInfo(owner);
	    owner.trackInfoTitle = item.title;
	    if (trackInfo != null) {
	        owner.trackInfoArtist = trackInfo.artist;
	        owner.trackInfoAlbum = trackInfo.album;
	        owner.trackInfoGenre = trackInfo.genre;
	    } else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoGenre = "";
	    }
	    owner.trackInfoComment = "";
	    owner.trackInfoLocation = item.path;
	    AudioplayerActivity.updateDisplay(owner);
	    // The flag is set after updateDisplay but before refreshUi, so the refresh already sees
	    // the info as shown.
	    owner.trackInfoShown = true;
	    AudioplayerActivity.refreshUi(owner);
	    owner.showDialog(2);
	}
}
