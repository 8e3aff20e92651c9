/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time
 * in arrival order, and reports each outcome through local broadcasts. CANCEL is the exception:
 * onStartCommand handles it on the main thread and flags the active store reader and expander so
 * they can stop. LOAD reads a stored playlist and rejects it if too old. EXPAND builds a playable
 * playlist from string-array resources and can then save it. SAVE writes the playlist that is held
 * in the static currentPlaylist, which LOAD and EXPAND fill. Every status change passes through
 * setStatus, which keeps the volatile field and a shared-preferences entry in step so other
 * components can poll it through getStatus.
 */
package com.garvalio.rayvan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611605704_e8aa69f5c6_PlaylistManager extends IntentService {
    // Name of the shared preferences that hold the status
    private final static String PREFS_NAME = "com.example.audioplayer.Audioplayer_1611605704_e8aa69f5c6.PlaylistManager";

    // Actions that can be performed
    private final static String ACTION_PLAYLIST_MANAGER = "com.example.audioplayer.Audioplayer_1611605704_e8aa69f5c6.PlaylistManager.action.";
    /**
     * Callers set one of these as the Intent action; onHandleIntent compares against them with
     * equals, so any other action string is ignored.
     */
    public static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER + "LOAD";
    public static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER + "CANCEL";
    public static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER + "EXPAND";

    // For building the intent
    private final static String EXTRA_INTENT = "com.example.audioplayer.PlaylistManager";
    public final static String EXTRA_FILENAME = EXTRA_INTENT + ".extra.FILENAME";
    /**
     * The four resource-id extras name string-array resources read by EXPAND; a missing extra is
     * read as 0, so callers must supply all four.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_INTENT + ".extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_INTENT + ".extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_INTENT + ".extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_INTENT + ".extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_INTENT + ".extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_INTENT + ".extra.STATUS";
    /**
     * Private key: in this class only createLoadIntent sets it, and it sets 0, which turns the age
     * check off.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_INTENT + ".extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only by EXPAND, and only when EXTRA_FILENAME is not the empty string.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_INTENT + ".extra.SAVE_AFTER_EXPANDING";

    // Playlist broadcasts that can be received
    private final static String BROADCAST_PLAYLIST_MANAGER = "com.example.audioplayer.Audioplayer_1611605704_e8aa69f5c6.PlaylistManager.broadcast.";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_MANAGER + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_MANAGER + "PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_MANAGER + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_MANAGER + "PLAYLIST_EXPANDED";
    /**
     * Both failures and cancellations arrive as ERROR; the EXTRA_STATUS extra tells them apart.
     */
    public final static String BROADCAST_ERROR = BROADCAST_PLAYLIST_MANAGER + "ERROR";

    //*****************************************************
    // Data members
    //*****************************************************
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile. Nothing resets it, so once CANCEL arrives, later LOAD and EXPAND intents in the
     * same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * One store object serves both reading and writing; loadPlaylist and savePlaylist each replace
     * it, so a cancel flags whichever operation ran last.
     */
    private volatile Playlist.PlaylistStore playlistReader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance, which stops itself once its queue is
     * empty. EXPAND and SAVE read it, so EXPAND needs an earlier LOAD or setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1611605704_e8aa69f5c6_PlaylistManager() {
        // The name is passed to IntentService, which uses it for the worker thread.
        super("Audioplayer_1611605704_e8aa69f5c6_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //*****************************************************
    // Service lifecycle methods
    //*****************************************************
    @Override
    public void onCreate() {
        // onCreate runs before any intent is handled, so broadcastManager is set before the first
        // broadcast is sent.
        super.onCreate();
        // Get an instance of the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the reader is left alone so that a write in progress is not
        // marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            // Signal the reader to cancel loading the file
            if (playlistReader != null) {
                if (playlistReader.isLoading() || playlistReader.isSaving()) {
                    // Cancellation only sets a state field; the store is expected to check it and
                    // stop on its own.
                    playlistReader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
            }
        }
        // Signal the expander to cancel expanding
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. CANCEL is handled here
     * so it can take effect while another intent is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistReader != null) {
                    playlistReader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // super.onStartCommand still runs afterwards, so the CANCEL intent is also queued
                // and reaches the empty branch in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status is set before the filename is checked, so callers polling getStatus
                // see LOADING for as long as this request is handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day by default. A value of 0 or less turns off the age check in
                // loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // If there is no filename specified, it is an error
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the status itself and returns null when the playlist is
                    // stale, missing, unreadable or cancelled.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Ensure that neither loading nor expanding was cancelled
                    if (cancelled || (playlistReader != null && playlistReader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Status here may be STALE, NOT_FOUND or ERROR_LOADING.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a local copy of the static field, so a concurrent setCurrentPlaylist
                // cannot swap it partway through expansion.
                Playlist unexpandedPlaylist = currentPlaylist;
                // Without a playlist there is nothing to expand
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = unexpandedPlaylist.id;
                // Get resource identifiers that specify the playlist items sources etc.
                final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, an empty filename with the flag true gives doSave false. A missing
                // (null) filename with the flag true gives doSave true, and savePlaylist then
                // reports ERROR_SAVING.
                final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander takes the id and name here; description, artwork, author
                        // and extras are copied onto it from the unexpanded playlist.
                        playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (playlistExpander != null) {
                            // Invoke the expander to generate a playlist to be used for playback
                            // of the tracks
                            String[] files = r.getStringArray(filesRes);
                            String[] titles = r.getStringArray(titlesRes);
                            String[] descs = r.getStringArray(descRes);
                            String[] trackTypes = r.getStringArray(trackTypesRes);
                            playlistExpander.description = unexpandedPlaylist
                                    .description;
                            playlistExpander.artwork = unexpandedPlaylist
                                    .artwork;
                            playlistExpander.author = unexpandedPlaylist
                                    .author;
                            playlistExpander.extras = unexpandedPlaylist.extras;
                            playlist = playlistExpander.expand(files, titles, descs, trackTypes).getPlaylist();
                        }
                    }
                }
                // If expansion was cancelled, send a cancellation message
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Create the broadcast message to notify others that the playlist has been expanded
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told about the new playlist before the broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the unexpanded one, so a later SAVE
                        // writes the expanded form.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (doSave) {
                        // savePlaylist overwrites the EXPANDED status with SAVED or ERROR_SAVING
                        // and sends its own broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist sets ERROR_SAVING and
                // broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    //*****************************************************
    // Helper methods
    //*****************************************************

    /** Construct the intent that can be used to load a playlist */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old it is.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611605704_e8aa69f5c6_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the status that setStatus wrote as an enum name, so it also works across service
     * instances. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Load the playlist using the specified filename */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistReader = new Playlist.PlaylistStore();
        if (playlistReader != null) {
            try {
                // The time is taken before the read, so time spent reading does not add to the
                // playlist's age.
                long timestamp = System.currentTimeMillis();

                playlistReader.read(this, filename);

                if (!playlistReader.isCancelled() && !playlistReader.hasFailed()) {
                    // For example, with the default limit of 86,400,000 ms, a playlist saved
                    // 90,000,000 ms ago is STALE. A negative age, meaning a save time later than
                    // now, is also treated as STALE.
                    long age = timestamp - playlistReader.savedAtMillis;
                    // If a playlist was loaded successfully but it is too old to use,
                    // report it as stale
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // The playlist is converted only after it passes the age check, so a stale
                    // file never reaches the audio service.
                    playlist = playlistReader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // Notify the audio service of the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistReader.hasFailed()) {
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

    /** Save the playlist using the specified filename */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistReader lets onDestroy and CANCEL reach the store that is doing the
        // write.
        playlistReader = new Playlist.PlaylistStore(playlist);
        if (playlistReader != null) {
            try {
                playlistReader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below, which runs only when the write
                // throws.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference always hold
     * the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPreference("STATUS", newStatus);
    }

    /** Create the broadcast message to be sent to notify others the saving is complete */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void putStatusPreference(String statusName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(statusName, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                edit.commit();
            }
        }
    }

    /** Create the broadcast message to be sent to notify others of an error */
    private void broadcastError(String filename, String playlistId) {
        Intent failedIntent = new Intent();
        failedIntent.setAction(BROADCAST_ERROR);
        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so callers must call setStatus before
        // broadcastError.
        failedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            failedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            failedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(failedIntent);
    }
}
