/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. Every status change is also written to shared
 * preferences, so the static isX helpers can answer from any component without a service instance.
 * The loaded or expanded playlist lives in a static field: expand and save work on whatever it
 * holds, so a load or setCurrentPlaylist must come first. Cancellation arrives through
 * onStartCommand on the main thread. It sets a volatile flag and marks the active store or
 * expander cancelled, and the worker checks these after its read or expansion finishes.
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

public class Audioplayer_1611605704_d123e20421_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.example.audioapp.Audioplayer_1611605704_d123e20421.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.extra.";

    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL_EXPAND_OR_LOAD = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";


    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFERENCES_NAME = "com.example.audioapp.Audioplayer_1611605704_d123e20421.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist survives across service instances. It is replaced only after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it to
     * fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * replaces it. One field serves both reads (loadPlaylist) and writes (savePlaylist).
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written on the main thread by a cancel intent and read on the worker. The load and expand
     * branches then report CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Max age 0 makes loadPlaylist skip its age test, so a file loaded this way is never reported
     * STALE. The one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1611605704_d123e20421_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key was never written. Otherwise it maps the stored enum name back,
     * e.g. "FRESH" becomes PlaylistStatus.FRESH after a successful load.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers seed the playlist that a later expand or save will operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1611605704_d123e20421_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The status name lets receivers tell the failure kind apart, e.g. CANCELLED_LOADING versus
     * ERROR_LOADING. Filename and playlist id are attached only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this field, and onCreate runs before any onStartCommand or
        // onHandleIntent, so it is set before first use.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // unless a save is in progress, mark an unfinished store operation as cancelled
        if(this.status != PlaylistStatus.SAVING){
            if (this.loader != null) {
                if (this.loader.isLoading() || this.loader.isSaving()) {
                    this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
            }
        }

        // The expander is cancelled whenever it is pending or running, whatever the current
        // status.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Results are local broadcasts only, so receivers must register with LocalBroadcastManager to
     * get them.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1611605704_d123e20421_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1611605704_d123e20421_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86,400,000 ms (one day) only when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
                // A null or empty filename never touches the loader and goes straight to an
                // ERROR_LOADING error broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    boolean success = false;
                    // A cancel can show up as the flag or as a cancelled loader or expander state.
                    // Either way the result is CANCELLED_LOADING, an error broadcast, and no
                    // change to currentPlaylist.
                    if (!this.cancelled) {
                        if (this.loader != null && this.loader.isCancelled()
                                || this.expander != null && this.expander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        } else {
                            // A non-null playlist only comes back from loadPlaylist when it set
                            // FRESH.
                            if (playlist != null) {
                                success = true;
                            }
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (success) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current only on success, so a failed
                            // load leaves the previous one in place for expand and save.
                            Audioplayer_1611605704_d123e20421_PlaylistManager.currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(result);
                        }
                    } else {
                        // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(result);
                    }

                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // use the current playlist

                final Playlist unexpandedPlaylist = Audioplayer_1611605704_d123e20421_PlaylistManager.currentPlaylist;
                // Stays null when there is no current playlist, so the error broadcast in the else
                // branch carries no playlist id.
                String playlistId = null;

                if (unexpandedPlaylist != null) {

                    playlistId = unexpandedPlaylist.id;

                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is off unless the extra is true, and an empty filename turns it off.
                    // A null filename passes this check, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen here returns before any expander is built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {

                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // A new expander is created for each request, replacing the one that
                            // onStartCommand and onDestroy would cancel.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (this.expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the original's author, artwork,
                                // description and extras.
                                this.expander.author = unexpandedPlaylist.author;
                                this.expander.artwork = unexpandedPlaylist.artwork;
                                this.expander.description = unexpandedPlaylist.description;
                                this.expander.extras = unexpandedPlaylist.extras;

                                // The four string arrays from the intent's resource ids are passed
                                // to expand, and getPlaylist yields the built playlist.
                                expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();

                            }
                        }
                    }

                    // Checked after expand, so a cancel during expand discards the built
                    // playlist and leaves currentPlaylist as it was.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else {

                        if (expandedPlaylist != null) {
                            // Status and AudioService are updated before the broadcast and before
                            // currentPlaylist is replaced.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1611605704_d123e20421_PlaylistManager.currentPlaylist = expandedPlaylist;
                                result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcaster.sendBroadcast(result);
                            }

                            // The save runs synchronously on the same worker after the broadcast,
                            // so the status moves EXPANDED, then SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylist.id);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Uses currentPlaylist as it stands when this intent is processed, not when it was
                // sent.
                final Playlist playlist = Audioplayer_1611605704_d123e20421_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_EXPAND_OR_LOAD.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename, otherwise it reports ERROR_SAVING. The
     * store wrapping the playlist is held in loader, where onDestroy can see isSaving.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null
                && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader != null) {
                try {
                    // On success SAVED is set before the broadcast, so a receiver calling
                    // getStatus sees it. An IOException gives ERROR_SAVING with the filename
                    // attached.
                    this.loader.write(this, filename);
                    // set status saved first...
                    this.setStatus(PlaylistStatus.SAVED);
                    // then broadcast the fact
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the file's age is
     * within the limit. Otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE. A
     * cancel leaves the status at LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so age is measured from the start of the
                // request rather than after a slow read.
                long time = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (this.loader.isCancelled()
                        || this.loader.hasFailed()) {
                    // a cancel is handled by the caller
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = time - this.loader.savedAtMillis;
                    // With maxAgeMillis 0 or less the age is ignored. Example: with a limit of
                    // 86,400,000 and a file saved 3,600,000 ms earlier, age is 3,600,000 and the
                    // result is FRESH. A negative age, meaning savedAtMillis is after the request
                    // time, gives STALE.
                    if (maxAgeMillis <= 0
                            || age >= 0 && age <= maxAgeMillis) {
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every status transition goes through here, keeping the field and the persisted value equal.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFERENCES_KEY_STATUS, status);
    }

    private void saveStatus(final String statusKey, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(statusKey, status.name());
                // commit writes synchronously on the worker thread, so the new value is visible to
                // getStatus once setStatus returns.
                ed.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Reads the persisted status, not the instance field, so it works from any ContextWrapper.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_EXPAND_OR_LOAD.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                this.stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
