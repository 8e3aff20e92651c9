/*
 * Receives track info for one audio item and fills the owning activity's track fields: title and
 * path come from the item, and artist, album and genre come from the info. It then marks the info
 * ready and replaces dialog 3 with dialog 2.
 */
package com.garvalio.rayvan;

final class Audioplayer_1611605704_8a9b828390_InfoCallback implements InfoCallback
{
	final AudioItem item;
	final Audioplayer_1611605704_8a9b828390 owner;

	Audioplayer_1611605704_8a9b828390_InfoCallback(Audioplayer_1611605704_8a9b828390 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();

		owner.trackTitle = item.title;
		// Title and path always come from the item. A null info leaves artist, album and genre
		// empty.
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackLocation = item.path;
		// Runs only after every field is set, so the fields are applied as a complete set.
		owner.applyTrackFields();

		owner.trackInfoReady = true;
		owner.clearTrackDisplay();
		owner.showDialog(2);
	}
}
