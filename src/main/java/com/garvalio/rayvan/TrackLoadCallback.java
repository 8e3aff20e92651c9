/*
 * Passes an audio loader's callbacks to one activity and item. A finished load is handed on
 * together with its item, and error status messages are kept on the activity.
 */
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
	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 record the message; every other code is ignored.
		if (code == -3 || code == -1)
		{
			owner.errorMessage = message;
		}
	}
}
