/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches by action: a load reads a file
 * through Playlist.PlaylistStore and checks its age, an expand builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander, and a save writes the current
 * playlist. The current playlist sits in a static field shared with static callers, and it is
 * replaced when a load or expand result is broadcast. Progress is kept in _pmStatus and mirrored
 * to private shared preferences, so the static helpers can read it from any context.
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

public class Audioplayer_1611605704_8a9b828390_PlaylistManager extends IntentService {

	//*************************************************************************************************
	//* Constants
	//*************************************************************************************************

	private static final String TAG = "Audioplayer_1611605704_8a9b828390_PlaylistManager";

	private static final String ACTION_PREFIX = "com.exampledev.audioapp.Audioplayer_1611605704_8a9b828390.PlaylistManager.";

	// intent actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// intent broadcasts
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String EXTRA_PREFIX = "com.exampledev.audioapp.PlaylistManager.extra.";

	public static final String EXTRA_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Zero or a negative value turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses one day, which is 3600 * 24 * 1000 = 86,400,000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Shared-preferences file and key that hold the persisted status, written by writeStatus and
	 * read by readStatus.
	 */
	private static final String PM_PREFS_NAME = "com.exampledev.audioapp.Audioplayer_1611605704_8a9b828390.PlaylistManager";
	private static final String PM_PREFS_KEY_STATUS = "STATUS";

	//*************************************************************************************************
	//* Members
	//*************************************************************************************************

	// the current playlist
	private static Playlist _playlist = null;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; once
	 * set, it stays set for this service instance.
	 */
	private volatile boolean _cancelled = false;
	private LocalBroadcastManager _broadcastManager;

	/**
	 * These hold the job now running so that onStartCommand and onDestroy can reach it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistStore _playlistLoader = null;
	private volatile Playlist.PlaylistExpander _playlistExpander = null;

	/**
	 * In-memory copy of the last status; broadcasts send its name as EXTRA_STATUS, and onDestroy
	 * checks it for SAVING.
	 */
	private volatile PlaylistStatus _pmStatus = PlaylistStatus.UNKNOWN;
	
	//*************************************************************************************************
	//* Constructor
	//*************************************************************************************************
	
	public Audioplayer_1611605704_8a9b828390_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super(TAG);
	}
	
	//*************************************************************************************************
	//* Getters and setters
	//*************************************************************************************************
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when there are no preferences or the key has never been written.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PM_PREFS_KEY_STATUS)) {
			// valueOf throws on a string that is not a constant name; writeStatus only ever stores
			// name() values.
			result = PlaylistStatus.valueOf(settings.getString(PM_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	//*************************************************************************************************
	//* Public functions
	//*************************************************************************************************

	static Playlist getCurrentPlaylist() {
		// Null until a load or expand succeeds or setCurrentPlaylist is called.
		return _playlist;
	}

	static Intent createLoadIntent(Context context, String fileName) {

		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1611605704_8a9b828390_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, fileName);
		// A zero age limit means the stored playlist is accepted however old it is, so a load
		// started from this intent never reports STALE.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Returns a playlist only when the read was neither cancelled nor failed and the age check
	 * passed; otherwise it returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillisecs) {

		Playlist result = null;
		// The store is put in the field before reading so that a cancel arriving meanwhile can
		// mark it.
		_playlistLoader = new Playlist.PlaylistStore();

		if (_playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				_playlistLoader.read(this, file);
				
				// When the load is cancelled, the result stays null and the status is left as the
				// caller set it. A failed load sets ERROR_LOADING.
				if (!_playlistLoader.isCancelled() && !_playlistLoader.hasFailed()) {
					// Example: with a limit of 86,400,000 and a save 90,000,000 ms before
					// startTime, the age is over the limit, so the result is STALE. A save time
					// after startTime gives a negative age, which is also STALE.
					long ageMillisecs = startTime - _playlistLoader.savedAtMillis;
		        
					if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)))
						setStatus(PlaylistStatus.STALE);
					else {
						result = _playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, but _playlist changes only
						// later in broadcastPlaylistLoaded, and only if no cancel is seen.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (_playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				
				// A missing file gets its own status, which broadcastPlaylistNotLoaded then sends
				// to receivers.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}

		return result;
	}
	
	/**
	 * On success the status becomes SAVED and BROADCAST_SAVED goes out. A null playlist, a null or
	 * empty file, or an IOException sets ERROR_SAVING and sends BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String file) {

		if ((playlist == null) || (file == null) || "".equals(file))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			_playlistLoader = new Playlist.PlaylistStore(playlist);
			
			if (_playlistLoader == null)
				return;

			try {
				_playlistLoader.write(this, file);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(file);
				
				// The return keeps the success path from reaching the error broadcast below.
				return;
			}
			catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
			}
		}
		
		broadcastError(file, null);
	}

	private void broadcastSaved(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, file);
		_broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String file, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling this, because the extra carries whatever
		// _pmStatus holds at that moment.
		broadcastIntent.putExtra(EXTRA_STATUS, _pmStatus.name());
		if (file != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, file);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_ID, playlistId); 
		_broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Each status change goes to memory and to preferences. The in-memory copy feeds broadcasts,
	 * and the preferences serve the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		_pmStatus = status;
		writeStatus(PM_PREFS_KEY_STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {

		SharedPreferences settings = getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {

			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	//*************************************************************************************************
	//* Override base class methods
	//*************************************************************************************************

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcast helpers depend on this manager, and onCreate runs before any intent is
		// handled.
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the single worker thread and handles one intent at a time in arrival order. Cancel
	 * takes effect in onStartCommand, so a queued ACTION_CANCEL does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first so that isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 3600L * 24L * 1000L);
		       
				if ((file == null) || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
				else {
                    
					Playlist playlist = loadPlaylist(file, maxAgeMillisecs);
          
					// Cancellation is checked after the load returns and wins over any result, so
					// a playlist read before the cancel is dropped and _playlist stays as it was.
					if ((_cancelled) || ((_playlistLoader != null) && _playlistLoader.isCancelled()) || ((_playlistExpander != null) && _playlistExpander.isCancelled())) {
         
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
					else if (playlist != null)
						broadcastPlaylistLoaded(playlist, file);
					else
						broadcastPlaylistNotLoaded(file);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
            
				setStatus(PlaylistStatus.EXPANDING);
         
				// The static playlist is read once, so later changes to it do not affect this
				// expansion.
				Playlist playlist = _playlist;
				String playlistId = playlist == null ? null : playlist.id;
						
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// The default of 0 names no resource, so callers must supply all four array
					// ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
           
					// A null file name passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
           
					// A cancel already flagged before the work starts returns without building
					// anything.
					if (_cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist == null)
						expandedPlaylist = null;
					else {
						Resources resources = getResources();
						
						if (resources != null) {
							// The expander is kept in the field so that a cancel can reach it, and
							// the source playlist's metadata is copied onto it.
							_playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (_playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								_playlistExpander.description = playlist.description;
								_playlistExpander.artwork = playlist.artwork;
								_playlistExpander.author = playlist.author;
								_playlistExpander.extras = playlist.extras;
								expandedPlaylist = _playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
              
					// A cancelled expander takes priority over any result it produced.
					if ((_playlistExpander != null) && _playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, and then broadcastPlaylistExpanded replaces
						// _playlist with the expanded copy.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						
						// The save runs after the EXPANDED broadcast, so the final status becomes
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					}	
				}
			}
			else if (ACTION_SAVE.equals(action)) {
           
				// This saves whatever the static current playlist holds when the intent is
				// handled.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = _playlist;
				String file = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, file);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// no action
			}				
		}
		else {
			// no action
		}
	}
	
	// interrupt any ongoing threads and stop myself
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets a cancel reach a job
		// already running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			_cancelled = true;
			if (_playlistLoader != null) {
		        _playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
			if (_playlistExpander != null)
				_playlistExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A store that is loading or saving is marked cancelled, unless the status is SAVING.
		if (_pmStatus != PlaylistStatus.SAVING) {
			if ((_playlistLoader != null) && (_playlistLoader.isLoading() || _playlistLoader.isSaving()))
				_playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		else {
			// cannot interrupt saving
		}
		
        // The expander is cancelled only while it is pending or running.
        if ((_playlistExpander != null) && (_playlistExpander.isPending() || _playlistExpander.isRunning()))
        	_playlistExpander.cancel();
        
        super.onDestroy();
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String file) {
		
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist changes here, just before receivers are told, so they can fetch
			// it with getCurrentPlaylist.
			_playlist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, file);
			broadcastIntent.putExtra(EXTRA_ID, playlist.id);
			_broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {

		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			_playlist = playlist;
			broadcastIntent.putExtra(EXTRA_ID, playlist.id);
			_broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, for example NOT_FOUND, STALE or
		// ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, _pmStatus.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, file);
		_broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Replaces the playlist that later expand and save intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		_playlist = playlist;
	}
}
