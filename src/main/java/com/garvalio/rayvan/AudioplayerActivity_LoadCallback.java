/*
 * Passes one item's load result straight to the activity's handleLoadResult. A status message is
 * kept as the activity's load error only for codes -3 and -1, and all other codes are dropped.
 */
package com.garvalio.rayvan;

final class AudioplayerActivity_LoadCallback implements AudioLoader.AudioCallback {

    final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity_LoadCallback(AudioplayerActivity activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
	    AudioplayerActivity.handleLoadResult(owner, item, loadResult);
	}

	@Override
	public final void onStatus(String errorMsg, int errorCode) {
	    if (errorCode == -3 || errorCode == -1) {
	        owner.loadErrorMessage = errorMsg;
	    }
	}
}
