/*
 * Passes load results for one item to the activity's static handleLoadResult, and records the
 * status message for codes -3 and -1 as the activity's lastError.
 */
package com.garvalio.rayvan;

final class Audioplayer_1611605704_4917a56a4d_LoadCallback implements AudioLoader.AudioCallback {
    final Audioplayer_1611605704_4917a56a4d owner;
    final AudioItem item;

    Audioplayer_1611605704_4917a56a4d_LoadCallback(Audioplayer_1611605704_4917a56a4d activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1611605704_4917a56a4d.handleLoadResult(this.owner, item, loadResult);
    }

    @Override
    public final void onStatus(String s, int e) {
        // Other codes leave lastError unchanged.
        if (e == -3 || e == -1) {
            owner.lastError = s;
        }

    }
}
