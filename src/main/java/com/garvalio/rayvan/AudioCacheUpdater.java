package com.garvalio.rayvan;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: SET_DOWNLOADED
 * (its only action) marks KEY downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the one in the file, else a new one) and saves it to the file,
 * in the foreground while it works. Broadcasts SAVED, CANCELLED or ERROR with the extras given
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends AudioCacheHelper {

    private static final String BROADCAST = "com.example.app.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                cache.setPath(key, intent.getStringExtra("com.example.app.extra.PATH"));
                cache.setFlag(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.write(this, filename);
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        send(reply(BROADCAST + result, intent));
    }
}
