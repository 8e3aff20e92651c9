/*
 * Binds one AudioItem to the player's load callbacks, so a loaded result reaches onItemLoaded with
 * that item.
 */
package com.garvalio.rayvan;

final class ItemLoadCallback implements AudioLoader.AudioCallback {

    final Audioplayer_1611605704_54c20c3ebd player;
    final AudioItem item;

    ItemLoadCallback(Audioplayer_1611605704_54c20c3ebd audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        player.onItemLoaded(item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 keep their message; others are dropped.
        if(i == -3 || i == -1)
            player.lastStatusMessage = s;
    }


}
