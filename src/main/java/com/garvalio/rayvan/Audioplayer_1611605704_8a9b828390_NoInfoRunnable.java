package com.garvalio.rayvan;

final class Audioplayer_1611605704_8a9b828390_NoInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audioplayer_1611605704_8a9b828390 owner;

	Audioplayer_1611605704_8a9b828390_NoInfoRunnable(Audioplayer_1611605704_8a9b828390 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same steps as the info callback but without metadata. Here the display is cleared before
		// the fields are set, and artist, album and genre are always empty.
		owner.removeDialog(3);

		owner.resetTrackInfo();
		owner.clearTrackDisplay();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackLocation = item.path;
		owner.applyTrackFields();

		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
