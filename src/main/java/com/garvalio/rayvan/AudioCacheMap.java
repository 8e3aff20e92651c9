package com.garvalio.rayvan;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cached items keyed by the URL of a remote audio file, in least recently used order. Setters add
 * a key that is new. Past its capacity the map drops its least recently used item and deletes
 * that item's downloaded file, telling listener. Methods are synchronized because the helper
 * Services read and write maps on their worker threads.
 */
public class AudioCacheMap {

    public interface Listener {
        void onFileDeleted(String key, String path, boolean okay);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every status change.
     */
    public AudioCacheApi.Listener callback;
    public Listener listener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, Listener listener) {
        this.listener = listener;
        // Access order: every read or write of a key makes it the most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                boolean full = size() > capacity;
                if (full && eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                }
                return full;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onResult(boolean okay) {
                if (listener != null) {
                    listener.onFileDeleted(key, path, okay);
                }
            }
        }).execute(path);
    }

    /**
     * The item under key, added if it is new.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * An empty CacheItem for a key that is not in the map.
     */
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return get(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).downloaded = flag;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public boolean hasDownloadedFile(String key) {
        return get(key).downloaded;
    }

    public String getFilePath(String key) {
        return get(key).path;
    }

    /**
     * The path a download of key is written to, "" once its file is downloaded.
     */
    public synchronized String getTempPath(String key) {
        CacheItem item = get(key);
        return item.downloaded ? "" : item.path;
    }

    /**
     * A new path in getDirectory() for a file downloaded from url, ending in the URL's file name.
     */
    public String createTempPath(String url) {
        String name = UUID.randomUUID() + "-" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The app's folder in the public Music directory.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "Rayvan").getPath();
    }

    /**
     * Takes the other map's items under keys this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes every item, least recently used first, as a JSON array to the app-private file
     * filename.
     */
    public synchronized void write(Context context, String filename)
            throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.path)
                    .put("size", item.size)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded));
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by write, with the capacity AudioCacheService gives its maps.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    public static AudioCacheMap read(Context context, String filename)
            throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            new DataInputStream(in).readFully(data);
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.item(object.getString("key"));
            item.path = object.getString("path");
            item.size = object.getInt("size");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
        }
        return map;
    }
}
