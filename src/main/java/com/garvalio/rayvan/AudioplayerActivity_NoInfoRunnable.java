/*
 * Fills the activity's track-info fields for one item with no track details: title and location
 * come from the item and every other field is empty. Dialog 2 then replaces dialog 3. Here
 * refreshUi runs before the fields are set and before trackInfoShown becomes true.
 */
package com.garvalio.rayvan;

final class AudioplayerActivity_NoInfoRunnable implements Runnable {

    final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity_NoInfoRunnable(AudioplayerActivity activity, AudioItem audioItem) {
	    owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
	    owner.removeDialog(3);
	    AudioplayerActivity.clearTrackInfo(owner);
	    AudioplayerActivity.refreshUi(owner);
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoGenre = "";
	    owner.trackInfoComment = "";
	    owner.trackInfoLocation = item.path;
	    AudioplayerActivity.updateDisplay(owner);
	    owner.trackInfoShown = true;
	    owner.showDialog(2);
	}
}
