/*
 * Shows an audio file's title, artist, album, genre and path in dialog 2. handleLoadResult gives
 * showResult a toast runnable, a fallback runnable and an info callback. The info callback resets
 * the text, fills the track fields from the item and the TrackInfo, then calls applyTrackFields.
 * It then sets trackInfoReady, removes dialog 2 and shows dialog 2.
 */
package com.garvalio.rayvan;

/**
 * Track info of the audio file it is started with: title, artist, album, genre and path.
 */
public class Audioplayer_1611605704_8a9b828390 extends TrackInfoActivity
{
	String errorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	/**
	 * The info callback always leaves this empty.
	 */
	String trackComment;
	String trackLocation;
	boolean trackInfoReady;

	@Override
	AudioLoader.AudioCallback loadCallback(AudioItem item)
	{
		return new TrackLoadCallback(this, item);
	}

	void handleLoadResult(AudioItem item, LoadResult result)
	{
		showResult(result, new Audioplayer_1611605704_8a9b828390_FailedRunnable(this),
			new Audioplayer_1611605704_8a9b828390_NoInfoRunnable(this, item), new Audioplayer_1611605704_8a9b828390_InfoCallback(this, item));
	}

	void resetTrackInfo()
	{
		clearInfoText();
	}

	void applyTrackFields()
	{
		setInfoText(R.string.track_title, trackTitle,
			R.string.track_artist, trackArtist,
			R.string.track_album, trackAlbum,
			R.string.track_genre, trackGenre,
			R.string.track_comment, trackComment,
			R.string.track_location, trackLocation);
	}

	void clearTrackDisplay()
	{
		removeDialog(2);
	}
}
