/*
 * Keeps audio cache maps in a process-wide registry keyed by cache file name, with one map
 * current, and drives separate Services that download, load, save and update them. Requests come
 * in as start intents or as direct calls. Each worker is started with an intent and answers with a
 * local broadcast, which one of four inner receivers checks against the load or save in flight
 * before changing state. Status changes on the current map stamp lastChangeTime, and comparing
 * that with lastSaveTime decides whether a save runs. Each enqueued download raises
 * activeDownloads and keeps the Service in the foreground until the count returns to zero.
 */
package com.garvalio.rayvan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound Service implementation for managing a set of AudioCacheMaps. The set of
 * AudioCacheMaps is implemented using a ConcurrentHashMap keyed by file name.
 * Each AudioCacheMap contains a list of cached items consisting of Uris for
 * remote audio files and their file paths in local storage. The Service starts
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater as
 * needed and relays their results as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so the maps outlive any one Service instance and are shared by every caller of
     * putCache and getCache. It is created lazily on the first putCache and is null until then.
     * ConcurrentHashMap rejects null keys and values, which is why putCache and getCache screen
     * out null names and null maps.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name the current map is saved under; it is empty until setCurrentFile or switchCache sets
     * one. SAVE_CACHE and LOAD_CACHE fall back to it. Downloads are tagged with it so
     * FileDownloaderReceiver can tell whether a result belongs to the current map.
     */
    private String currentFilename = "";
    /**
     * The map that all item getters and setters act on. It is replaced in switchCache and in the
     * merge branch of the loader receiver, and set to null in onDestroy; after that those methods
     * do nothing or return defaults.
     */
    private AudioCacheMap currentCache;
    /**
     * Name of the plain load started by startLoader that has not yet reported, or "" when there is
     * none. startLoader refuses a second load for the same name, and the loader receiver ignores
     * plain-load broadcasts for other names.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress, or "" when there is none. startSaver drops a new request for
     * this same name, and AudioCacheSaverReceiver acts only on broadcasts that name it.
     */
    private String savingFilename;
    /**
     * A load to run once the current save ends. Each saver outcome starts it through startLoader
     * and then clears it. startLoader also clears it when it loads that name directly, so the name
     * is not loaded twice.
     */
    private String queuedFilename = "";
    /**
     * lastChangeTime is stamped on every item status change and on loads. lastSaveTime takes, when
     * the saver reports SAVED, the time that save was started. A save is pending while the change
     * time is later, so edits made during a running save still count as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and is unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once by getNotificationBuilder and reused. setContentText and setProgress change this
     * shared builder, so each build carries the latest values set on it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of downloads this Service started. It is incremented once per
     * startForegroundNotification and decremented when a pending URL ends as downloaded, cancelled
     * or failed. It is clamped at zero, and reaching zero saves pending changes and leaves the
     * foreground. Example: two enqueued downloads give 2; the first DOWNLOADED gives 1 and the
     * notification stays; the second gives 0 and stopForeground runs.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight. The field is kept null rather than empty: every removal
     * nulls it once it is empty, and isPendingDownload treats null as no downloads. Any direct use
     * must therefore check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Installed as the current map's callback. It stamps lastChangeTime, rebroadcasts the status,
     * and forwards it to statusListener when one is set.
     */
    private Listener cacheCallback;
    private Listener statusListener;
    /**
     * Installed as the current map's listener. It turns the file deletion results the map reports
     * into DELETED or error broadcasts.
     */
    private AudioCacheMap.Listener cacheListener;

    /**
     * Package-private and set in onCreate. All traffic with the worker Services and with clients
     * goes through this in-process broadcast manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The capacity given to every AudioCacheMap this Service creates, in onCreate and in
     * switchCache.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Counts a new download and shows the download notification with the
     * Service in the foreground.
     *
     * @param notification notification that will be displayed or updated
     */
    private void startForegroundNotification(Notification notification) {
        // Incremented before startForeground so that the count matches the downloads the
        // end-of-download handlers later subtract. Every call uses the same notification id, so
        // further downloads replace that one notification, and PROGRESS updates posted under the
        // id change it in place.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Add an AudioCacheMap to the Service's strong hashmap of AudioCacheMaps.
     *
     * @param filename identifying name for the file associated with the
     *                 cached list
     * @param cache    AudioCacheMap associated with the file being stored. If
     *                 the passed item is null, the filename key is removed from
     *                 the hashmap, clearing the cache associated with that key.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored entirely, so neither a store nor a removal happens for
        // it.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    // Passing null removes the entry, so getCache returns null for that name
                    // afterwards.
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Retrieve an AudioCacheMap from the Service's strong hashmap of
     * AudioCacheMaps.
     *
     * @param filename identifying name for the file associated with the
     *                 cached list
     * @return cache containing the list of cached items pertaining to the
     * file, or null if there is none.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        // Returns null when the name is null or empty, or when putCache has never run and the
        // registry does not exist yet.
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(filename);
        }
        return result;
    }

    /**
     * Set a value in the SharedPreferences file that indicates that no cache
     * file exists for the given file. (requestLoad checks this value so that
     * it does not attempt to load such cache files.)
     *
     * @param context  any context will do
     * @param filename name of the file we've determined doesn't have a
     *                 cache file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The preferences file is named after the class's simple name. requestLoad reads the
            // same file and the same "notfound_" + filename key, so the two must change together.
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a later requestLoad in this process sees the flag
                    // immediately.
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder constructed with this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A failed delete becomes an error broadcast whose message names the path. A successful
        // one becomes DELETED, carrying the key and path.
        cacheListener = new AudioCacheMap.Listener() {
            @Override
            public void onFileDeleted(String key, String path, boolean okay) {
                if (okay) {
                    broadcastDeleted(key, path);
                } else {
                    String message = getString(R.string.unable_to_delete_file,
                            path
                    );
                    broadcastErrorMessage(key, message);
                }
            }
        };
        // The Service starts with an empty map and no file name. setCurrentFile later adopts this
        // map when no name is set, or replaces it.
        currentCache = new AudioCacheMap(
                getDefaultCapacity(),
                cacheListener
        );
        // Status changes the map reports pass through here. The time stamp set here is one of the
        // places that make hasPendingSave true, and so lets saveIfChanged start a save.
        cacheCallback = new Listener() {
            @Override
            public void onStatusChanged(String url, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();
                broadcastUpdatedStatus(url, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(url, status);
                }
            }
        };

        // Must be set before the receivers are registered below and before any broadcast helper
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Establish the notification that will be used for reporting
        // download status when FileDownloader is running.
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE
        );
        // Notification channels exist only from Android O on. On earlier versions
        // NotificationCompat ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string
                    .audio_manager_notification_channel
            );
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id "audio_cache" must match the one used in getNotificationBuilder, or
            // notifications on O and later would have no channel.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    name,
                    importance
            );
            // With low importance, no lights, vibration or badge, and no lock-screen view, the
            // download progress notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Check to make sure we have a current cache.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(
                    getDefaultCapacity(),
                    cacheListener
            );
        }
        // Attaching the callback links the map's status changes to lastChangeTime and to the
        // STATUS_CHANGE broadcast.
        currentCache.callback = cacheCallback;

        // Register the receivers for FileDownloader, AudioCacheSaver,
        // AudioCacheLoader and AudioCacheUpdater broadcasts.
        if (downloaderReceiver == null) {
            // Covers the five FileDownloader outcomes handled by FileDownloaderReceiver:
            // downloaded, downloading, progress, cancelled and error.
            IntentFilter filter = new IntentFilter(
                    "com.example.app.FileDownloader.broadcast.DOWNLOADED"
            );
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.app.AudioCacheSaver.broadcast.SAVED"
            );
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so startSaver will accept any name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.app.AudioCacheLoader.broadcast.LOADED"
            );
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no plain load in flight, so startLoader will accept any name.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // The updater reports with its own SAVED action, separate from the saver's, so each
            // receiver gets only its own worker's results.
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.app.AudioCacheUpdater.broadcast.SAVED"
            );
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver,
                        intentFilter
                );
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no worker broadcast is handled while the Service is torn down.
        // The in-flight names are reset together with their receivers.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";

        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is nulled, because saveIfChanged saves currentCache under
        // currentFilename. Moving it later would drop unsaved changes.
        saveIfChanged();
        if (currentCache != null) {
            // The map can stay alive in the static registry, so its listener and callback are
            // detached to stop it calling into this destroyed instance.
            currentCache.callback = null;
            currentCache.listener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START has no work of its own; delivering it only starts the Service or keeps it running.
        if (action.equals("com.example.app.AudioCache.action.START")) {
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // When the intent names no file, the current one is used. If neither exists, the null
            // or empty name makes startSaver do nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean conditional = intent.getBooleanExtra(
                    "com.example.app.extra.ONLY_IF_CHANGED",
                    false
            );
            // With ONLY_IF_CHANGED set, the save is skipped unless something changed since the
            // last save that ended in SAVED was started.
            if (!conditional || hasPendingSave()) {
                // saveCache always saves currentCache, under whatever name was resolved above, and
                // registers the map under that name.
                saveCache(filename);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // Same fallback as for saving. startLoader ignores an empty name and a name already
            // being loaded.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto enqueueDownload's parameters, and its boolean result
            // is discarded here.
            String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.example.app.extra.AUTOPLAY_INTENT"
            );
            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            // The key is the remote URL the item is stored under.
            String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
            deleteCached(key);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the Service to
        // redeliver with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again later.
        return true;
    }

    /**
     * All three saver outcomes share the same bookkeeping. Only a broadcast naming the save in
     * flight is acted on; the in-flight name is cleared and any queued load then starts. A
     * broadcast for another name changes nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.example.app.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFilename)) {
                    // The time comes from the broadcast, not from the clock, so changes stamped
                    // after the save began stay newer than lastSaveTime. Example: a save starts at
                    // 1000, an edit lands at 1200, and SAVED arrives at 1500. lastSaveTime becomes
                    // 1000 and hasPendingSave stays true. A missing extra gives 0, which leaves
                    // any stamped change pending.
                    lastSaveTime = intent.getLongExtra("com.example.app.extra.TIMESTAMP", 0L);
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A load queued behind the save starts only now, after the save has ended with
                    // any outcome.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.example.app.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasPendingSave still
                    // reports the changes as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.example.app.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFilename)) {
                    // Errors also leave lastSaveTime alone. The error broadcast carries an empty
                    // file extra.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader broadcasts for two kinds of request. Merge loads from requestLoad carry
     * MERGE_AND_DELETE and are recognised only by that flag. Plain loads from startLoader are
     * matched against currentFilename or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.app.extra.FILENAME"
                );
                if (filename != null && filename.length() > 0) {
                    boolean deletePrevious = intent.getBooleanExtra(
                            "com.example.app.extra.MERGE_AND_DELETE",
                            false
                    );
                    // Merge load: the map registered under the loaded name absorbs the current map
                    // and becomes current under currentFilename. The loaded file, its registry
                    // entry and any later attempt to load it are then removed. If no map is
                    // registered under that name, nothing happens and no broadcast is sent.
                    if (deletePrevious) {
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.listener = cacheListener;
                                    cache.callback = cacheCallback;
                                    // mergeFrom folds the outgoing current map into the loaded
                                    // one, so the items of both end up in the map that is kept.
                                    if (cache != currentCache
                                            && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    // Registered under the current file's name, not the loaded
                                    // one, so the merged map carries on as the current file's
                                    // cache.
                                    putCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.Callback() {
                                                @Override
                                                public void onResult(
                                                        boolean okay
                                                ) {
                                                }
                                            }
                                    ).execute(path);
                                }
                                // Marking the name not found stops requestLoad from starting
                                // another merge load for the file just deleted.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null
                                        && filename.length() > 0
                                        && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                // Stamping a change makes the merged map count as unsaved, so the
                                // next saveIfChanged writes it under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The map registered under this name becomes current, with the outgoing
                        // map merged in. loadingFilename still holds this name during the call, so
                        // if no map is registered, startLoader inside switchCache refuses to start
                        // the same load again.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A plain load of another file only registers its map.
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.app.extra.FILENAME"
                );
                // Only the plain load in flight is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.app.extra.FILENAME"
                );
                boolean deletePrevious = intent.getBooleanExtra(
                        "com.example.app.extra.MERGE_AND_DELETE",
                        false
                );
                // For a merge load, a missing file is only recorded so that requestLoad skips it
                // next time, and nothing is broadcast. For a plain load in flight it is reported
                // as an error and cleared.
                if (deletePrevious) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.app.extra.FILENAME"
                );
                boolean deletePrevious = intent.getBooleanExtra(
                        "com.example.app.extra.MERGE_AND_DELETE",
                        false
                );
                // Errors on merge loads are dropped without a broadcast. A plain load in flight
                // reports a generic error and is cleared, so startLoader will accept the name
                // again.
                if (!deletePrevious) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives download status broadcasts from FileDownloader, keeps the
     * current AudioCacheMap up to date and leaves the foreground state once
     * no downloads are left. Downloads that belong to another cache file are
     * handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name the download was tagged with when it was requested.
            String filename = intent
                    .getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            boolean okay = false;
            // okay means the download was requested for the current file. When it is false, a URL
            // that the current map also holds is still updated below.
            if (filename != null && filename.equals(currentFilename)) {
                okay = true;
            }
            // Marks the item as downloading, records its URL as pending, and relays the worker's
            // target path.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (okay || currentCache.contains(url)) {
                        String path = intent.getStringExtra(
                                "com.example.app.extra.TO_PATH"
                        );
                        currentCache.setStatus(
                                url,
                                CacheItem.Status.DOWNLOADING
                        );
                        addPendingDownload(url);
                        broadcastDownloading(url, path);
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    boolean decrement = false;
                    if (okay || currentCache.contains(url)) {
                        String path = intent.getStringExtra(
                                "com.example.app.extra.TO_PATH"
                        );
                        // The item is flagged true and moved to DOWNLOADED in the current map
                        // before the result is relayed.
                        currentCache.setFlag(url, true);
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(
                                "com.example.app.extra.AUTOPLAY",
                                false
                        );
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.example.app.extra.AUTOPLAY_INTENT"
                            );
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent throws CanceledException. It is caught
                                // so the bookkeeping below still runs.
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Decides whether this result lowers activeDownloads. It does when the
                        // download was tagged with the current file or when its URL is pending.
                        if (okay || isPendingDownload(url)) decrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            // An emptied set is replaced by null, the form isPendingDownload and
                            // addPendingDownload expect for no downloads.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (decrement) {
                            activeDownloads--;
                            // At zero the count is clamped and pending changes are saved before
                            // the foreground state ends. stopForeground(true) also removes the
                            // download notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another cache file are handed to AudioCacheUpdater for
                    // that file. This also runs when the block above updated the current map
                    // because it held the same URL.
                    if (!okay) {
                        String path = intent.getStringExtra(
                                "com.example.app.extra.TO_PATH"
                        );
                        // Forwarding needs all three values, so a download tagged with no cache
                        // file name is not forwarded.
                        if (filename != null && filename.length() > 0
                                && url != null && url.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent(
                                    "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Copies all of the downloader's extras, the autoplay ones
                                // included, before setting the file name, KEY and PATH explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(
                                    "com.example.app.extra.AUDIO_CACHE_FILENAME",
                                    filename
                            );
                            updateIntent.putExtra("com.example.app.extra.KEY", url);
                            updateIntent.putExtra("com.example.app.extra.PATH", path);
                            // startForegroundService lets the updater start from the background on
                            // Android O and later. The platform then requires that Service to call
                            // startForeground itself.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateIntent
                            );
                        }
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (okay || currentCache.contains(url)) {
                        long progressBytes = intent.getLongExtra(
                                "com.example.app.extra.PROGRESS_BYTES",
                                0
                        );
                        long totalBytes = intent.getLongExtra(
                                "com.example.app.extra.TOTAL_BYTES",
                                0
                        );
                        String path = intent
                                .getStringExtra("com.example.app.extra.TO_PATH");
                        String text = "";
                        if (path != null) {
                            // The notification shows only the file name: the part after the last
                            // '/', or, if there is none, after the last '\'. Example:
                            // "cache/abc/track.mp3" shows "track.mp3". A path with no separator is
                            // shown whole, and a null path shows empty text.
                            int separatorPosition = path.lastIndexOf('/');
                            if (separatorPosition < 0) {
                                separatorPosition = path.lastIndexOf('\\');
                            }
                            text = path;
                            if (separatorPosition >= 0) {
                                text = text.substring(separatorPosition + 1);
                            }
                        }
                        // Both sizes are cast to int for setProgress, with indeterminate set to
                        // false, and both default to 0 when absent. Posting under the foreground
                        // notification id updates that notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress(
                                        (int) totalBytes,
                                        (int) progressBytes,
                                        false
                                )
                                .build();
                        notificationManager.notify(
                                R.id
                                        .audio_download_notification,
                                notification
                        );
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    boolean decrement = false;
                    // Cancelled downloads get the CANCELLED status and the same pending and
                    // counter bookkeeping as completed ones, but send no broadcast of their own
                    // here.
                    if (okay || currentCache.contains(url)) {
                        currentCache.setStatus(
                                url,
                                CacheItem.Status.CANCELLED
                        );
                        if (okay || isPendingDownload(url)) decrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    boolean decrement = false;
                    if (okay || currentCache.contains(url)) {
                        currentCache.setStatus(url, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra(
                                "com.example.app.extra.ERROR_MESSAGE"
                        );
                        // When there is a message, the error broadcast carries it in the FILE
                        // extra. Without one, broadcastError sends the same action with an empty
                        // FILE extra.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.app.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (okay || isPendingDownload(url)) decrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheUpdater, which records downloads
     * that finished for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(
                            "com.example.app.extra.PATH"
                    );

                    boolean autoplay = intent.getBooleanExtra(
                            "com.example.app.extra.AUTOPLAY",
                            false
                    );
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.example.app.extra.AUTOPLAY_INTENT"
                        );
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // isPendingDownload guarantees pendingDownloads is non-null here, so remove is
                    // safe before the null check that follows. Only URLs this Service counted
                    // lower activeDownloads, but DOWNLOADED is broadcast with the updater's KEY
                    // and PATH either way.
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads != null
                                && pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled or failed updates only release the pending URL and its count;
                    // nothing is broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader to load the given cache file so that it can be
     * merged with the current cache and deleted, unless the file is known not
     * to exist or is the current one.
     *
     * @param filename identifying name for the cache file
     */
    public final void requestLoad(String filename) {
        // filename must be non-null, because its length is read before any null check.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        AudioCacheService.class.getSimpleName(),
                        MODE_PRIVATE
                );
                if (prefs != null) {
                    String key = "notfound_" + filename;
                    notFound = prefs.getBoolean(key, false);
                }
            }
            // The current file is never merge-loaded into itself, and a name marked not found is
            // skipped, so repeated requests for a deleted file do nothing.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", filename);
                // MERGE_AND_DELETE routes the loader's broadcasts to the merge branches of
                // AudioCacheLoaderReceiver. loadingFilename is not set, so this load is not
                // tracked as a plain one.
                intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If it isn't already running for this file, starts the AudioCacheLoader
     * Service to load a saved AudioCacheMap.
     *
     * @param filename identifying name for the AudioCacheMap.
     */
    final void startLoader(String filename) {
        if (filename != null
                && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.app.extra.FILENAME", filename);
            // Set before startService so that a second request for the same name, made before the
            // loader reports, is refused.
            loadingFilename = filename;
            startService(intent);
            // Clears a matching queued name so that the end of a running save does not start the
            // same load again.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Sets the size of the item with the given key in the current
     * AudioCacheMap.
     *
     * @param key  a key to be added to or updated in the current AudioCacheMap
     * @param size the new size value to be assigned to the key
     */
    public final void setItemSize(String key, int size) {
        // Does nothing when there is no current map, as after onDestroy.
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    /**
     * Sets the size and status of the item with the given key in the current
     * AudioCacheMap.
     *
     * @param key    a key to be added to or updated in the current AudioCacheMap
     * @param size   the new size value to be assigned to the key
     * @param status the new download status value to be assigned to the key
     */
    public final void setItemSizeAndStatus(String key,
                                     int size,
                                     CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(key, size, status);
        }
    }

    /**
     * Sets the status of the item with the given key in the current
     * AudioCacheMap.
     *
     * @param key a key to be added to or updated in the current AudioCacheMap
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            // The change goes through the map, which is what stamps lastChangeTime and sends
            // STATUS_CHANGE through cacheCallback.
            currentCache.setStatus(key, status);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. broadcastErrorMessage instead puts the
     * item key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.app.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when enqueueDownload finds the file already on disk and starts no download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastUpdatedStatus(String fromUri,
                                      CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name and must be non-null. The URL goes in the FILE
        // extra, not in FROM_URI.
        intent.putExtra("com.example.app.extra.STATUS", status.name());
        intent.putExtra("com.example.app.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveCache(String filename) {
        // Saves the current map under the name given, which need not be currentFilename.
        startSaver(filename, currentCache);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // A request for a name already being saved is dropped, not queued. Changes made
            // meanwhile stay pending by their time stamps and are written by a later
            // saveIfChanged.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(
                        this,
                        AudioCacheSaver.class
                );
                // Registering the map under the name before the saver starts makes
                // getCache(filename) return this map.
                putCache(filename, cache);
                intent.putExtra("com.example.app.extra.FILENAME", filename);
                // Start time of this save. The saver's SAVED broadcast supplies lastSaveTime from
                // the TIMESTAMP extra.
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                savingFilename = filename;
                // Started as a foreground service, so it can start while the app is in the
                // background on Android O and later.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the cache registered under the given name the current one. If
     * there is none yet, the current cache (with merge set) or a new empty one
     * is registered and the saved cache file is loaded.
     */
    private void switchCache(String filename, boolean merge) {
        // With no map registered under the name, the map being left (with merge set) or an empty
        // one becomes current at once and startLoader fetches the saved file. The LOADED handler
        // then calls this method again with merge set, which merges it into the loaded map.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // With merge set and a map in use, that same map is kept, so its entries move to the
            // new name. Otherwise a fresh empty map is used.
            currentCache = merge && currentCache != null ? currentCache : new AudioCacheMap(
                    getDefaultCapacity(),
                    cacheListener
            );
            // Whether new or adopted, the map gets the callback, so its changes count toward
            // hasPendingSave.
            currentCache.callback = cacheCallback;
            putCache(filename, currentCache);
            startLoader(filename);
        } else {
            // A registered map may lack this Service's listener and callback, for example after
            // onDestroy detached them, so both are reattached.
            newCache.listener = cacheListener;
            newCache.callback = cacheCallback;
            // Merging happens only when asked and when the maps differ, which avoids folding a map
            // into itself.
            if (merge && currentCache != null && newCache != currentCache) {
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }
        // Set last in both branches, so currentFilename names the map that was just made current.
        currentFilename = filename;
    }

    private boolean hasPendingSave() {
        // The test is strictly greater, so a change stamped in the same millisecond as the save
        // start counts as saved. At startup both values are 0, so there is nothing to save.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename. startSaver skips the save when that name is empty.
     */
    private void saveIfChanged() {
        if (hasPendingSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * filename must be non-null. If it matches the current name, nothing happens. With no current
     * name yet, the map in use is adopted and merged into any map registered under the new name.
     * Otherwise the outgoing map is registered and saved under its old name before switching
     * without a merge. Example: switching from "a" to "b" saves the map as "a", then makes the "b"
     * map current or loads it.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            // Also reached when currentCache is null, in which case switchCache starts from a
            // fresh empty map.
            switchCache(filename, false);
        }
    }

    public final String getCacheDirectory() {
        String result = "";
        if (currentCache != null) {
            // Returns "" when there is no current map.
            result = currentCache.getDirectory();
        }
        return result;
    }

    final boolean isPendingDownload(String url) {
        // A null URL or an absent set gives false.
        return pendingDownloads != null && url != null
                && pendingDownloads.contains(url);
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            // ArraySet keeps the small set of in-flight URLs compact, and adding a URL twice keeps
            // a single entry.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }

    public final boolean enqueueDownload(String url,
                                   boolean overwrite,
                                   boolean autoplay,
                                   PendingIntent autoplayIntent) {
        boolean result = false;
        // A URL already in flight is reported as accepted, with no second request and no second
        // count.
        if (isPendingDownload(url)) {
            result = true;
        } else {
            // Built up front. It also resets the shared builder's text to "", clearing text left
            // by any earlier PROGRESS update.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            if (currentCache != null
                    && url != null
                    && url.length() > 0) {
                // Unless overwriting, an item whose recorded file still exists is marked READY and
                // reported, without any network check. A recorded file that is gone from disk
                // falls through to a new download.
                if (!overwrite) {
                    if (currentCache.hasDownloadedFile(url)) {
                        String path = currentCache.getFilePath(url);
                        File file = new File(path);
                        if (file.exists()) {
                            currentCache.setStatus(
                                    url,
                                    CacheItem.Status.READY
                            );
                            broadcastAlreadyInCache(url, path);
                            result = true;
                        }
                    }
                }
                // Without a current map or a URL, or when NetworkStatus.isAvailable() is false,
                // nothing is queued and the result stays false.
                if (!result && NetworkStatus.isAvailable()) {
                    currentCache.setStatus(url, CacheItem.Status.QUEUED);
                    File directory = new File(currentCache.getDirectory());
                    // The result of mkdirs is not checked, so a directory that already exists is
                    // fine.
                    directory.mkdirs();
                    String temporaryPath = currentCache.createTempPath(
                            url
                    );
                    // The item's path is set to a temporary path first, and TO_PATH is then read
                    // back from the map.
                    currentCache.setPath(url, temporaryPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.app.extra.FROM_URI", url);
                    intent.putExtra(
                            "com.example.app.extra.TO_PATH",
                            currentCache.getFilePath(url)
                    );
                    intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                    // Tagging the request with currentFilename lets FileDownloaderReceiver send
                    // the result to this map, or to AudioCacheUpdater if the current file has
                    // changed by the time it arrives.
                    intent.putExtra(
                            "com.example.app.extra.AUDIO_CACHE_FILENAME",
                            currentFilename
                    );
                    intent.putExtra(
                            "com.example.app.extra.TIMESTAMP",
                            System.currentTimeMillis()
                    );
                    if (autoplayIntent != null) {
                        intent.putExtra(
                                "com.example.app.extra.AUTOPLAY_INTENT",
                                autoplayIntent
                        );
                    }
                    // The downloader is always sent OVERWRITE false. The overwrite argument only
                    // decides whether the already-in-cache check above is skipped.
                    intent.putExtra("com.example.app.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.example.app.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptable
                    );
                    // The order is count and foreground first, then the download, then the pending
                    // entry. Pending URLs are what let the end broadcasts lower the count.
                    startForegroundNotification(notification);
                    startService(intent);
                    addPendingDownload(url);
                    result = true;
                }
            }
        }
        return result;
    }

    public final void cancelDownload(String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            // Only queued or downloading items are cancelled. The status and the count change
            // later, when the downloader's CANCELLED broadcast arrives.
            CacheItem.Status status = currentCache.getStatus(url);
            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.example.app.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                intent.putExtra("com.example.app.extra.FROM_URI", url);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                // Tagged with currentFilename, the same way as the download request.
                intent.putExtra(
                        "com.example.app.extra.AUDIO_CACHE_FILENAME",
                        currentFilename
                );
                startService(intent);
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Created once on the "audio_cache" channel from onCreate. It is ongoing, alerts only
            // once, and shows no time stamp.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean deleteCached(final String key) {
        boolean result = false;
        if (currentCache != null && key != null && key.length() > 0) {
            // Returns false when NetworkStatus.isAvailable() is false or the item has no recorded
            // downloaded file. Otherwise it returns true, even when the path is empty and nothing
            // changes, and before any asynchronous delete has finished.
            if (NetworkStatus.isAvailable()) {
                if (currentCache.hasDownloadedFile(key)) {
                    final String path = currentCache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        // An existing file is deleted asynchronously, and the item's flag is
                        // cleared and its status set to READY only on success.
                        if (file.exists()) {
                            // The result goes to this map, even if the current one changes.
                            final AudioCacheMap cache = currentCache;
                            FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean okay) {
                                            if (okay) {
                                                cache.setFlag(
                                                        key,
                                                        false
                                                );
                                                cache.setStatus(
                                                        key,
                                                        CacheItem.Status.READY
                                                );
                                                broadcastDeleted(key, path);
                                            } else {
                                                String message = getString(
                                                        R.string.unable_to_delete_file,
                                                        path
                                                );
                                                broadcastErrorMessage(
                                                        key,
                                                        message
                                                );
                                            }
                                        }
                                    }
                            );
                            task.execute(path);
                        } else {
                            // A file that is already gone needs no delete: the item is reset at
                            // once and no DELETED broadcast is sent.
                            currentCache.setFlag(key, false);
                            currentCache.setStatus(
                                    key,
                                    CacheItem.Status.READY
                            );
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public final CacheItem getItem(String key) {
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.get(key);
        } else {
            // Without a map, CacheItem.empty() is returned instead of a lookup.
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean containsItem(String key) {
        boolean result = false;
        // Returns false when there is no current map.
        if (currentCache != null) {
            result = currentCache.contains(key);
        }
        return result;
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    public final boolean hasDownloadedFile(String key) {
        boolean result = false;
        // Returns false when there is no current map.
        if (currentCache != null) {
            result = currentCache.hasDownloadedFile(key);
        }
        return result;
    }

    public final String getFilePath(String key) {
        // Returns "" when there is no current map, the same as getTempPath.
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFilePath(key);
        }
        return result;
    }

    public final String getTempPath(String key) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getTempPath(key);
        }
        return result;
    }
}
