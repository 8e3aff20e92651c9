package com.garvalio.rayvan;

final class TrackLoadCallback implements AudioLoader.AudioCallback
{
	final AudioItem item;
	final Audioplayer_1611605704_8a9b828390 owner;

	TrackLoadCallback(Audioplayer_1611605704_8a9b828390 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		owner.handleLoadResult(item, result);
	}

	@Override
	public final void onStatus(String folderPath, int whatChanged)
	{
		// Only codes -3 and -1 record the folder path; every other code is ignored.
		if (whatChanged == -3 || whatChanged == -1)
		{
			owner.errorFolderPath = folderPath;
		}
	}
}
