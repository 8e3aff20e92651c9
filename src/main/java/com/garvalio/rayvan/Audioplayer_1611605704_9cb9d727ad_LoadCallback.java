package com.garvalio.rayvan;

final class Audioplayer_1611605704_9cb9d727ad_LoadCallback implements AudioLoader.AudioCallback {
    final Audioplayer_1611605704_9cb9d727ad owner;
    final AudioItem item;

    Audioplayer_1611605704_9cb9d727ad_LoadCallback(final Audioplayer_1611605704_9cb9d727ad activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult loadResult) {
        // Passes the captured item and the load result on to the owning activity.
        Audioplayer_1611605704_9cb9d727ad.handleLoadResult(this.owner, this.item, loadResult);
    }

    @Override
    public final void onStatus(final String message, final int n) {
        // the message is kept only for codes -3 and -1
        if ((n == -3 || n == -1)) {
            // For other codes, the previous status message is left unchanged.
            this.owner.statusMessage = message;
        }
    }
}
