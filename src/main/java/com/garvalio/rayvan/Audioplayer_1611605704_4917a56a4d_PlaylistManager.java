/*
 * Performs playlist loading, expanding and saving as queued background work. Intents are handled
 * one at a time on the IntentService worker thread by onHandleIntent, which picks the load path,
 * the expand branch or savePlaylist by action. Each step records a PlaylistStatus through
 * setStatus, both in a field and in a private preferences file, so other components can poll it
 * with readStatus and the three status checks. Results go out as local broadcasts, and a loaded or
 * expanded playlist becomes the static currentPlaylist that later expand and save intents read.
 * Cancel intents are caught in onStartCommand on the main thread, which sets flags the worker
 * checks.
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

public class Audioplayer_1611605704_4917a56a4d_PlaylistManager extends IntentService {
  /**
   * Prefix shared by every action and broadcast name below; the extra keys use their own shorter
   * prefix.
   */
  public static final String ACTION_PREFIX =
      "com.garvalio.rayvan.Audioplayer_1611605704_4917a56a4d.PlaylistManager.";

  public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
  public static final String EXTRA_FILENAME = "com.garvalio.rayvan.PlaylistManager.extra.FILENAME";
  /**
   * Maximum age in milliseconds of a stored playlist; zero or less turns off the age check in
   * loadPlaylist.
   */
  public static final String EXTRA_MAX_AGE =
      "com.garvalio.rayvan.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String PLAYLIST_LOADED_BROADCAST_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
  public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String EXTRA_PLAYLIST_ID =
      "com.garvalio.rayvan.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * The save runs only when this is true and the filename extra is not the empty string; a missing
   * filename still reaches savePlaylist, which then reports ERROR_SAVING.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.garvalio.rayvan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Array resource ids read by the expand action; each defaults to 0 when the extra is absent.
   */
  public static final String EXTRA_FILES_RES_ID =
      "com.garvalio.rayvan.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.garvalio.rayvan.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.garvalio.rayvan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.garvalio.rayvan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

  /**
   * Acted on in onStartCommand rather than in the queue, so it can reach work that is already
   * running.
   */
  public static final String ACTION_CANCEL_PLAYLIST_LOADING = ACTION_PREFIX + "action.CANCEL";

  /**
   * Status is kept in this private preferences file so code outside the service can read it with
   * readStatus.
   */
  private static final String STATUS_PREFERENCE_FILE =
      "com.garvalio.rayvan.Audioplayer_1611605704_4917a56a4d.PlaylistManager";
  private static final String STATUS_PREF_KEY = "STATUS";

  /**
   * Carries the status name on error and not-loaded broadcasts.
   */
  private static final String EXTRA_STATUS = "com.garvalio.rayvan.PlaylistManager.extra.STATUS";

  private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Volatile because onStartCommand and onDestroy cancel it on the main thread while
   * onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistExpander builder;

  /**
   * Each load and save replaces this store, and cancellation marks whichever one is current by
   * setting its state directly.
   */
  private volatile Playlist.PlaylistStore loader;

  /**
   * Set by a cancel intent and never cleared in this instance, so every later load or expand
   * handled here reports cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives the service instance; set when a load or expansion is broadcast and by
   * setCurrentPlaylist, and read as the input for expand and save.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcaster;

  /**
   * Last value given to setStatus, also sent in error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1611605704_4917a56a4d_PlaylistManager() {
    super("Audioplayer_1611605704_4917a56a4d_PlaylistManager");
  }

  /**
   * maxAge 0 disables the age check, so a stored copy is accepted however long ago it was saved.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1611605704_4917a56a4d_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE, 0L);

    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Returns UNKNOWN when the key is absent; a stored name that matches no constant makes valueOf
   * throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences pref =
        context.getSharedPreferences(STATUS_PREFERENCE_FILE, Context.MODE_PRIVATE);
    if (pref != null && pref.contains(STATUS_PREF_KEY)) {
      savedStatus =
          PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return savedStatus;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * These checks read the preferences rather than the field, so they reflect the last status saved
   * by any instance, even one that has since stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // An unfinished read or write is cancelled unless a save is in progress, and a pending or
    // running expansion is always cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isLoading() || loader.isSaving()) {
        loader.state = Playlist.PlaylistStore.State.CANCELLED;
      }
    }
    if (builder != null) {
      if (builder.isPending() || builder.isRunning()) builder.cancel();
    }

    super.onDestroy();
  }

  /**
   * Each branch sets its working status first, so pollers see LOADING, EXPANDING or SAVING before
   * any work starts.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {

        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
        // An empty or missing filename fails at once without touching storage.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist p = loadPlaylist(filename, maxAge);
          // Cancellation is checked only after the load returns, so a cancel during the read turns
          // any result, even a loaded playlist, into CANCELLED_LOADING with an error broadcast.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (builder != null && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // A null playlist means the file was missing, stale or unreadable; the not-loaded
            // broadcast carries the status loadPlaylist set.
            if (p != null) {
              broadcastPlaylistLoaded(filename, p);
            } else {
              broadcastPlaylistNotLoaded(filename);
            }
          }
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist left by an earlier load or expand; with none, it fails
        // at once.
        final Playlist parent = currentPlaylist;
        if (parent == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = parent.id;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean saveAfterExpanding =
            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, parent.id);
          return;
        } else if (parent != null) {
          Resources res = this.getResources();
          if (res != null) {
            // The expander starts from the parent's id and name, copies its artwork, author,
            // description and extras, and builds tracks from the four string arrays.
            builder = new Playlist.PlaylistExpander(parent.id, parent.name);
            if (builder != null) {
              String[] playlistFiles = res.getStringArray(filesResId);
              String[] playlistTitles = res.getStringArray(titlesResId);
              String[] playlistDescriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              builder.artwork = parent.artwork;
              builder.author = parent.author;
              builder.description = parent.description;
              builder.extras = parent.extras;
              expandedPlaylist =
                  builder
                      .expand(playlistFiles, playlistTitles, playlistDescriptions, trackTypes)
                      .getPlaylist();
            }
          }
        }
        // A cancel outranks a result; on success AudioService is told before the broadcast, and
        // the optional save runs last, moving status on to SAVING and then SAVED or ERROR_SAVING.
        if (builder != null && builder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastPlaylistExpanded(expandedPlaylist);
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // Saves whatever playlist is current when this intent is handled; a null playlist or
        // filename ends as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL_PLAYLIST_LOADING.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread before IntentService queues the intent, so a cancel takes effect while
   * onHandleIntent is busy; the cancel intent is still queued and does nothing there.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_CANCEL_PLAYLIST_LOADING.equals(action)) {

        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }

        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the stored playlist only when the read succeeded and is fresh enough; any other
   * outcome returns null, and failures leave their reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistStore();
    if (loader != null) {
      try {
        // now is taken before the read, so time spent reading does not count toward the age.
        final long now = System.currentTimeMillis();

        loader.read(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.savedAtMillis;
          // A stored playlist older than maxAge (or dated in the future) is not used.
          if (maxAge > 0) {
            // With the default one day, 86,400,000 ms, a copy saved 25 hours earlier has age
            // 90,000,000 and ends as STALE with null returned.
            if (age < 0 || age > maxAge) {
              setStatus(PlaylistStatus.STALE);
              return playlist;
            }
          }
          // On success status becomes FRESH and AudioService is told before the caller broadcasts.
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else if (loader.hasFailed()) {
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

  /**
   * The write goes through a new store that replaces loader, the object cancel intents mark;
   * status ends SAVED with a saved broadcast or ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistStore(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_PREF_KEY, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences pref = getSharedPreferences(STATUS_PREFERENCE_FILE, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasting a load also makes the playlist current, the input for later expand and save
   * intents; a null playlist sends nothing.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist p) {
    if (p == null) {
      return;
    }
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    currentPlaylist = p;

    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist p) {
    if (p == null) {
      return;
    }
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    currentPlaylist = p;

    intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
   */
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Filename and playlist id are added only when non-null, so receivers must treat both as
   * optional.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST_ACTION);

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
}
