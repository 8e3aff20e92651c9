package com.garvalio.rayvan;

/**
 * The outcome of one load: whether the item could be read, and its track info when it has any.
 */
public class LoadResult {
    public final boolean read;
    public final TrackInfo trackInfo;

    public LoadResult(boolean read, TrackInfo trackInfo) {
        this.read = read;
        this.trackInfo = trackInfo;
    }
}
