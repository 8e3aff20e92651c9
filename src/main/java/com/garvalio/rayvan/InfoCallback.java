package com.garvalio.rayvan;

/**
 * Hears the track info of a loaded audio item.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
