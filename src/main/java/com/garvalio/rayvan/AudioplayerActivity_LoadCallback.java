package com.garvalio.rayvan;

final class AudioplayerActivity_LoadCallback implements AudioLoader.AudioCallback {

    final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity_LoadCallback(AudioplayerActivity this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
	    AudioplayerActivity.access$3300(this$0, val$item, loadResult);
	}

	@Override
	public final void onStatus(String errorMsg, int errorCode) {
	    // Only codes -3 and -1 store their message; any other code leaves loadErrorMessage as it
	    // was.
	    if (errorCode == -3 || errorCode == -1) {
	        this$0.loadErrorMessage = errorMsg;
	    }
	}
}
