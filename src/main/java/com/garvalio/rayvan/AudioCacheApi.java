package com.garvalio.rayvan;

/**
 * The interface AudioCacheService implements; it holds the listener type told of status changes
 * of the cached items.
 */
public interface AudioCacheApi {

    interface Listener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
