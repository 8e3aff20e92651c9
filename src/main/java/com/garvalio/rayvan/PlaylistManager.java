/*
 * A background IntentService that handles queued intents one at a time to load, expand and save
 * playlists, and reports each outcome as a local broadcast. LOAD reads a saved file through a
 * PlaylistStore. EXPAND builds a full playlist from the static loaded playlist and four
 * string-array resources. SAVE writes the loaded playlist to a file. Each status change is written
 * to private shared preferences, so the static helpers can check progress without a service
 * instance. CANCEL is acted on in onStartCommand, on the main thread, because the worker queue
 * would only reach it after the running intent ends.
 */
package com.garvalio.rayvan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs in a background thread to: read and write saved playlist files.
 */
public class PlaylistManager extends IntentService {
	
	/**
	 * Created in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it and onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store currently reading or writing, so onStartCommand and onDestroy can mark it
	 * CANCELLED mid-operation.
	 */
	private volatile Playlist.PlaylistStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance: a later EXPAND or SAVE works on whatever the
	 * last LOAD, EXPAND or setLoadedPlaylist left here.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Only set, never cleared, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
    public PlaylistManager() {
        super("Audioplayer_1611605704_9cb9d727ad_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A read or write still running is cancelled unless the status is SAVING, which lets a
    	// save in progress finish untouched.
    	if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isLoading() || fileStore.isSaving()))
    		fileStore.state = Playlist.PlaylistStore.State.CANCELLED;
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// Setting the flag and cancelling the store and expander lets the running intent notice.
    	// The CANCEL intent is still queued through super, and onHandleIntent ignores it there.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
        	if (fileStore != null)
        		fileStore.state = Playlist.PlaylistStore.State.CANCELLED;
        	if (expander != null)
        		expander.cancel();
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) return;
    	final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		updateStatus(PlaylistStatus.LOADING);
    		final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
    		// defaults to one day
    		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    		if (!TextUtils.isEmpty(playlistFileName)) {
    			final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
    			// Cancellation from any of the three sources wins over a result, even when a
    			// playlist was read.
    			if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
   	    			updateStatus(PlaylistStatus.CANCELLED_LOADING);
   	    			sendErrorBroadcast(playlistFileName, null);
    			}
    			else if (playlist != null)
    				sendLoadedBroadcast(playlist, playlistFileName);
    			else {
    				// Reached when the file was stale, missing or unreadable. The status extra
    				// tells the receiver which of these happened.
    				final Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    				broadcaster.sendBroadcast(broadcastIntent);
    			}
    		}
    		else {
    			// A null or empty file name is reported as a load error without touching storage.
    			updateStatus(PlaylistStatus.ERROR_LOADING);
    			sendErrorBroadcast(playlistFileName, null);
    		}
    	}
    	else if (ACTION_EXPAND.equals(action)) {
    		updateStatus(PlaylistStatus.EXPANDING);
    		
    		// Only set after a successful LOAD or EXPAND broadcast, or through setLoadedPlaylist,
    		// so EXPAND fails without one of those first.
    		final Playlist skeletonPlaylist = loadedPlaylist;
    		if (skeletonPlaylist != null) {
			
    			Playlist playlist = null;
    			String playlistId = skeletonPlaylist.id;
    	    	// Each resource id is 0 when its extra is absent.
    	    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	    	final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
    	    	// An empty name turns off the save even when the flag is true. A null name gets
    	    	// through here, but savePlaylist then rejects it.
    	    	final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	    	
    	    	if (cancelled) {
    	    		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		sendErrorBroadcast(null, skeletonPlaylist.id);
    	    		return;
    	    	}
    	    	else {
		    		final Resources res = skeletonPlaylist != null ? getResources() : null;
					if (res != null) {
		    			// Kept in the field so a CANCEL arriving during expand can reach it.
		    			expander = new Playlist.PlaylistExpander(skeletonPlaylist.id, skeletonPlaylist.name);
		    			if (expander != null) {
			    			final String[] files = res.getStringArray(filesResId);
			    			final String[] titles = res.getStringArray(titlesResId);
			    			final String[] descriptions = res.getStringArray(descriptionsResId);
			    			final String[] trackTypes = res.getStringArray(trackTypesResId);
		    				expander.author = skeletonPlaylist.author;
		    				expander.artwork = skeletonPlaylist.artwork;
		    				expander.description = skeletonPlaylist.description;
		    				expander.extras = skeletonPlaylist.extras;
		    				playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
		    			}
					}
    	    	}
	    			
    			// Cancellation is checked first, then success, then failure. Cancelled and failed
    			// runs both report the skeleton's id.
    			if (expander != null && expander.isCancelled()) {
    	    		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		sendErrorBroadcast(null, playlistId);
    			}
    			else if (playlist != null) {
	    			updateStatus(PlaylistStatus.EXPANDED);
	    			// AudioService gets the expanded playlist before listeners do, and
	    			// sendExpandedBroadcast then replaces loadedPlaylist with it.
	    			AudioService.onPlaylistExpanded(playlist);
	    			sendExpandedBroadcast(playlist);
	    			// Saves the expanded playlist, not the skeleton. A failed save sends its own
	    			// error after the EXPANDED broadcast.
	    			if (saveAfterExpanding)
	    				savePlaylist(playlist, playlistFileName);
    			}
    			else {
    				updateStatus(PlaylistStatus.ERROR_EXPANDING);
    	    		sendErrorBroadcast(null, playlistId);
    			}
    		}
    		else {
    			updateStatus(PlaylistStatus.ERROR_EXPANDING);
	    		sendErrorBroadcast(null, null);
    		}
    	}
    	else if (ACTION_SAVE.equals(action)) {
    		updateStatus(PlaylistStatus.SAVING);
    		// A null loaded playlist or a missing file name ends in ERROR_SAVING inside
    		// savePlaylist.
    		final Playlist playlist = loadedPlaylist;
    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(playlist, fileName);
    	}
    	else if (ACTION_CANCEL.equals(action)) {
    		// cancelling is done in onStartCommand
    	}
    }
    
    /**
     * Returns a playlist only when the file reads without cancel or failure and is fresh enough.
     * Otherwise it returns null with the status naming why; after a cancel the status stays
     * LOADING. The time is captured before the read, so slow reads don't add to the age. For
     * example, with maxAgeMillis of 86,400,000 (one day) and a file saved two days ago, age is
     * 172,800,000, which exceeds the limit, so the status becomes STALE. A negative age, meaning a
     * save time in the future, is also stale. A maxAgeMillis of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis) {
		Playlist skeletonPlaylist = null;
    	fileStore = new Playlist.PlaylistStore();
    	if (fileStore != null) {
			try {
				final long now = System.currentTimeMillis();
				fileStore.read(this, playlistFileName);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					final long age = now - fileStore.savedAtMillis;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						updateStatus(PlaylistStatus.STALE);
					else {
		    			skeletonPlaylist = fileStore.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService sees the skeleton before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(skeletonPlaylist);
					}
				}
				else if (fileStore.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so this catch has to stay
    			// before the general one to get its own status.
    			updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {e.printStackTrace();
    			updateStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return skeletonPlaylist;
    }
    
    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it sets SAVING
     * before replacing fileStore, so onDestroy leaves this write alone.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFileName, null);
		}
		else {
			updateStatus(PlaylistStatus.SAVING);
	    	fileStore = new Playlist.PlaylistStore(playlist);
	    	if (fileStore != null) {
	    		try {
	        		fileStore.write(this, playlistFileName);
	    			updateStatus(PlaylistStatus.SAVED);
	        		sendSavedBroadcast(playlistFileName);
	    		}
	    		catch (IOException e) {
	    			e.printStackTrace();
	    			updateStatus(PlaylistStatus.ERROR_SAVING);
	    			sendErrorBroadcast(playlistFileName, null);
	    		}
	    	}
		}
    }
    
	/**
	 * The status is stored as the enum's name. commit writes synchronously, so readStatus
	 * elsewhere sees the new value as soon as this returns.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * The field is updated first because sendErrorBroadcast reads it. Callers therefore set the
     * status before broadcasting an error.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, status);
    }
    
    private void sendLoadedBroadcast(final Playlist playlist, final String playlistFileName) {
		if (playlist != null) {
    		final Intent intent = new Intent();
    		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// The loaded playlist is replaced only when a broadcast is actually sent.
    		loadedPlaylist = playlist;
    		intent.putExtra(EXTRA_FILENAME, playlistFileName);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcaster.sendBroadcast(intent);
		}
    }
    
    private void sendExpandedBroadcast(final Playlist playlist) {
    	if (playlist != null) {
    		final Intent intent = new Intent();
    		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		loadedPlaylist = playlist;
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcaster.sendBroadcast(intent);
    	}
    }
    
    private void sendSavedBroadcast(final String playlistFileName) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Carries the current status name. The file name and playlist id are each added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void sendErrorBroadcast(final String playlistFileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
    }
    
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it parses the stored enum
	 * name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS))
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Every broadcast action is this prefix followed by a suffix such as "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + '.';
	}
    
	static void setLoadedPlaylist(final Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * This helper and the two below read the persisted status, not the instance field, so they
	 * answer even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The max age of 0 skips the freshness check, so a saved file loads regardless of when it was
	 * written.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, playlistFileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}

    /**
     * Names the status preferences file and is also the base of the broadcast action prefix, so
     * changing it changes both.
     */
    private static final String PREFS_NAME = "com.garvalio.rayvan.Audioplayer_1611605704_9cb9d727ad.PlaylistManager";
    private static final String EXTRA_PLAYLIST_ID = "com.garvalio.rayvan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.garvalio.rayvan.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD = "com.garvalio.rayvan.Audioplayer_1611605704_9cb9d727ad.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garvalio.rayvan.Audioplayer_1611605704_9cb9d727ad.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garvalio.rayvan.Audioplayer_1611605704_9cb9d727ad.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garvalio.rayvan.Audioplayer_1611605704_9cb9d727ad.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.garvalio.rayvan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalio.rayvan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalio.rayvan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.garvalio.rayvan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalio.rayvan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garvalio.rayvan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalio.rayvan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The preference key under which the status name is stored.
	 */
	private static final String STATUS = "STATUS";

}
