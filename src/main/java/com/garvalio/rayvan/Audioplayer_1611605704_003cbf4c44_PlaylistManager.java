/*
 * Loads, expands and saves playlists on the IntentService worker thread, taking one queued intent
 * at a time, and reports each outcome as a local broadcast carrying a status name, file name or
 * playlist id. Every status change is kept in a field and also committed to private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * ContextWrapper. The loaded or expanded playlist is held in a static field that the expand and
 * save actions read, so those actions need an earlier successful load or a setCurrentPlaylist
 * call. A cancel intent is acted on at once in onStartCommand on the main thread: it sets a flag
 * and marks the active store and expander cancelled, and onHandleIntent checks for this after each
 * long step.
 */
package com.garvalio.rayvan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611605704_003cbf4c44_PlaylistManager extends IntentService {

    private static final String ACTION_CANCEL = "com.garvalio.rayvan.Audioplayer_1611605704_003cbf4c44.PlaylistManager.action.CANCEL";
    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * nothing shown clears it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and outlives the destruction of any one service
     * instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Held in a field rather than a local so that onStartCommand and onDestroy can cancel an
     * expansion that is running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    /**
     * Replaced on each load or save so that a cancel always reaches the store in use.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1611605704_003cbf4c44_PlaylistManager() {
        super("Audioplayer_1611605704_003cbf4c44_PlaylistManager");
        // The status lives only in memory until the first setStatus writes it to preferences.
        status = PlaylistStatus.UNKNOWN;
    }

    private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            "com.garvalio.rayvan.Audioplayer_1611605704_003cbf4c44.PlaylistManager.";

    private static final String PREFERENCES_NAME =
            "com.garvalio.rayvan.Audioplayer_1611605704_003cbf4c44.PlaylistManager";

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILE_NAME = "com.garvalio.rayvan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.garvalio.rayvan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = "com.garvalio.rayvan.PlaylistManager.extra.STATUS";

    /**
     * One day, 24 × 60 × 60 × 1000 ms; it is used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.garvalio.rayvan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garvalio.rayvan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalio.rayvan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalio.rayvan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalio.rayvan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PLAYLIST_ID = "com.garvalio.rayvan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status =  readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading here, and isSaving also counts it as saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status =  readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status =  readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611605704_003cbf4c44_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, playlistFileName);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * The field is set first because broadcastError and the not-loaded broadcast read the status
     * from the field, not from preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus that runs right after this sees the
                // new status.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so all sending depends on onCreate having
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the store is left alone; in every other state a store that is
        // still loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load path: validate the name, read the store, check for cancellation, then
                // broadcast either loaded or not loaded.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty name ends the load with ERROR_LOADING; a null name is left
                // out of the error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                // The expander check also covers an expander left from an earlier expand in this
                // instance.
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()
                    )) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent;
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on a successful load, so a failed
                        // load keeps the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Here the status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell these cases apart; for example, a store
                    // saved two days ago and read with the one-day default ends as STALE.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current static playlist and builds a new playlist from
                // four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    // Missing resource ids default to 0, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // Saving needs the flag to be true and the name not to be empty; a null name
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(playlistFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expanding so that a
                            // cancel arriving on the main thread can stop it; the playlist's
                            // metadata is copied onto it first.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.author = playlist.author;
                                playlistExpander.extras = playlist.extras;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // A cancel that arrives during expand is detected here and takes precedence
                    // over any result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // AudioService is told before the broadcast goes out, and the static
                        // playlist is replaced before the optional save, so the save writes the
                        // expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent;
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED does not persist.
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    return;
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current under the given name; savePlaylist checks
                // both arguments.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILE_NAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while earlier intents are still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on for IntentService to queue.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A new store for each load, kept in the field so that a cancel can mark it.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so reading time does not add to the age.
                long now = System.currentTimeMillis();
                playlistStore.read(this, fileName);
                // If open was cancelled, status stays LOADING; if it failed, ERROR_LOADING. Either
                // way null is returned.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long loadedAt = playlistStore.savedAtMillis;
                    // For example, savedAt 1000 and now 5000 give an age of 4000: with a max age
                    // of 3000 the result is STALE, and with 0 it is FRESH. A negative age, meaning
                    // a save time later than now, is accepted only when the max age is 0 or less.
                    long age = now - loadedAt;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        // Only a fresh playlist is converted and passed to AudioService; a stale
                        // one leaves the method returning null.
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        Intent broadcastIntent;

        // A null playlist or a missing or empty name ends the save with ERROR_SAVING before
        // anything is written.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The store wraps the playlist and replaces the field, so the cancel paths now reach this
        // save.
        playlistStore = new Playlist.PlaylistStore(playlist);

        if (playlistStore != null) {
            try {
                playlistStore.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The status name comes from the field, so callers set the status first; the name and id
     * extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
