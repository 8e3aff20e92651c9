package com.garvalio.rayvan;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService.getCache(FILENAME) to the cache file FILENAME, in the
 * foreground while it works. Broadcasts SAVED, CANCELLED or ERROR with FILENAME; ERROR also when
 * no map is registered under the name any more.
 */
public class AudioCacheSaver extends AudioCacheHelper {

    private static final String BROADCAST = "com.example.app.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (cancelled) {
                result = "CANCELLED";
            } else if (cache == null) {
                result = "ERROR";
            } else {
                cache.write(this, filename);
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        send(reply(BROADCAST + result, intent));
    }
}
