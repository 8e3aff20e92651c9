package com.garvalio.rayvan;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService.putCache. Broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends AudioCacheHelper {

    private static final String BROADCAST = "com.example.app.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap cache = AudioCacheMap.read(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, cache);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        send(reply(BROADCAST + result, intent));
    }
}
