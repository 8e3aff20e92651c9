/*
 * Shows an audio item's track info in dialog 2. The loader's callback sends its result through
 * handleLoadResult to showResult, along with a failure toast, a no-info fallback and an info
 * callback. The two fallbacks fill the trackInfo fields, updateDisplay pushes them to the info
 * text, and dialog 2 is shown.
 */
package com.garvalio.rayvan;

/**
 * Track info of the audio file it is started with: title, artist, album, genre and location.
 */
public class AudioplayerActivity extends TrackInfoActivity {

	String loadErrorMessage;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoLocation;
	boolean trackInfoShown;

	@Override
	AudioLoader.AudioCallback loadCallback(AudioItem item) {
		return new AudioplayerActivity_LoadCallback(this, item);
	}

	static void handleLoadResult(AudioplayerActivity activity, AudioItem item, LoadResult loadResult) {
		activity.showResult(loadResult, new AudioplayerActivity_FailedRunnable(activity),
				new AudioplayerActivity_NoInfoRunnable(activity, item), new AudioplayerActivity_InfoCallback(activity, item));
	}

	static void clearTrackInfo(AudioplayerActivity activity) {
		activity.clearInfoText();
	}

	static void updateDisplay(AudioplayerActivity activity) {
		activity.setInfoText(R.string.track_title, activity.trackInfoTitle,
				R.string.track_artist, activity.trackInfoArtist,
				R.string.track_album, activity.trackInfoAlbum,
				R.string.track_genre, activity.trackInfoGenre,
				R.string.track_comment, activity.trackInfoComment,
				R.string.track_location, activity.trackInfoLocation);
	}

	/**
	 * Removing dialog 2 makes the next showDialog(2) build it anew instead of reusing one made for
	 * an earlier item.
	 */
	static void refreshUi(AudioplayerActivity activity) {
		activity.removeDialog(2);
	}
}
