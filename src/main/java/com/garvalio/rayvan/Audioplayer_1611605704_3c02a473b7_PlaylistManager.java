/*
 * Runs playlist load, expand and save jobs as an IntentService, one at a time on the worker thread
 * in onHandleIntent, each chosen by an action made of the private prefix plus a suffix. Progress
 * lives in the status field and is also committed to shared preferences, so the static readStatus
 * helpers can report it without a service instance. Results go out as local broadcasts. A
 * successful load or expand stores the playlist in the static currentPlaylist, which later expand
 * and save intents read, so a load must come first. Cancel intents are acted on at once in
 * onStartCommand on the main thread.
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

public class Audioplayer_1611605704_3c02a473b7_PlaylistManager extends IntentService {

	/**
	 * Incoming actions and outgoing broadcasts both use this prefix plus a suffix, while extras
	 * use the separate EXTRA_PREFIX.
	 */
	private static final String PRIVATE_ACTION_PREFIX =
			"com.example.player.Audioplayer_1611605704_3c02a473b7.PlaylistManager.";

	public static String getActionPrefix() {
		return PRIVATE_ACTION_PREFIX; }

	private static final String ACTION_LOAD_SUFFIX		= "action.LOAD";
	private static final String ACTION_EXPAND_SUFFIX	= "action.EXPAND";
	private static final String ACTION_CANCEL_SUFFIX	= "action.CANCEL";
	private static final String ACTION_SAVE_SUFFIX 		= "action.SAVE";

	private static final String ACTION_PLAYLIST_LOADED_SUFFIX = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED_SUFFIX = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED_SUFFIX = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED_SUFFIX = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR_SUFFIX = "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.example.player.PlaylistManager.";

	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
			"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";

	private static final String SETTINGS_NAME =
			"com.example.player.Audioplayer_1611605704_3c02a473b7.PlaylistManager";

	private static final String SETTINGS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives one service instance; it is set by the loaded and expanded broadcast
	 * helpers or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audioplayer_1611605704_3c02a473b7_PlaylistManager() {
		super(Audioplayer_1611605704_3c02a473b7_PlaylistManager.class.getSimpleName()); }

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING); }

	/**
	 * These helpers read the committed preference rather than the field, so they reflect the last
	 * stored status even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return ((theStatus == PlaylistStatus.LOADING) ||
				(theStatus == PlaylistStatus.EXPANDING)); }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return ((theStatus == PlaylistStatus.SAVING) ||
				(theStatus == PlaylistStatus.EXPANDING)); }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent would reach this intent only after the
			// running job ends; the intent is still queued, but no branch there matches it.
			if ((PRIVATE_ACTION_PREFIX + ACTION_CANCEL_SUFFIX).equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistStore.State.CANCELLED; }

				if (null != expander) {
					expander.cancel(); }

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {

			String action = "";
			if (null != (action = intent.getAction())) {

				if ((PRIVATE_ACTION_PREFIX + ACTION_LOAD_SUFFIX).equals(action)) {
					setStatus(PlaylistStatus.LOADING);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// One day by default
					long maxAgeMilliSecs = intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

					// A null or empty filename skips loading and reports ERROR_LOADING with an
					// error broadcast.
					if ((null != filename) && (!"".equals(filename))) {
						Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
						// Cancellation from any source overrides the result, even when
						// loadPlaylist already set FRESH and returned a playlist.
						if (!cancelled &&
								(null == loader || !loader.isCancelled()) &&
								(null == expander || !expander.isCancelled())) {
							if (null != playlist) {
								broadcastPlaylistLoaded(filename, playlist);
							}
							else {
								// The status extra says why: STALE, NOT_FOUND or ERROR_LOADING.
								broadcastPlaylistNotLoaded(filename); }
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null); }
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null); }
				}
				else if ((PRIVATE_ACTION_PREFIX + ACTION_EXPAND_SUFFIX).equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

					// Note that for this to work, the playlist has to be
					// loaded (and kept as the current playlist) before this
					// method is run
					Playlist playlist = getCurrentPlaylist();
					if (null != playlist) {
						String playlistId = playlist.id;

						// Each id must name a string-array resource; a missing extra gives 0, for
						// which getStringArray throws Resources.NotFoundException.
						int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int track_types_res_id =
								intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A missing filename is null, which passes this test, and then ends in
						// savePlaylist as ERROR_SAVING.
						boolean saveAfterExpanding = (!"".equals(filename)) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						Playlist expandedPlaylist = null;

						// A cancel that arrived before expanding started ends here with
						// CANCELLED_EXPANDING.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return; }
						else if (null != playlist) {

							// The ids of the string array resources are passed as extras
							Resources resources = getResources();
							if (null != resources) {

								// Kept in a field, so it can be cancelled from
								// onStartCommand() or onDestroy()
								expander = new Playlist.PlaylistExpander(
								        playlist.id, playlist.name);
								if (null != expander) {

									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions =
											resources.getStringArray(descriptions_res_id);
									String[] trackTypes =
											resources.getStringArray(track_types_res_id);

									// Copy the properties of the loaded playlist to the expander
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.extras = playlist.extras;

									expandedPlaylist = expander.expand(
									        files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}

						// Cancellation is tested first, so a cancelled expander is reported as
						// cancelled even if it produced a playlist.
						if ((null != expander) && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId); }
						else if (null != expandedPlaylist)  {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service hears of the playlist before the broadcast, and
							// broadcastPlaylistExpanded makes it current, so a later save intent
							// writes the expanded version.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (null != expandedPlaylist) {
								broadcastPlaylistExpanded(expandedPlaylist); }

							// Saving runs in the same job after the expanded broadcast and sends
							// its own saved or error broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename); }
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId); }
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null); }
				}
				else if ((PRIVATE_ACTION_PREFIX + ACTION_SAVE_SUFFIX).equals(action)) {
					setStatus(PlaylistStatus.SAVING);

					// Note that for this to work, the playlist has to be
					// kept as the current playlist before this method is run
					savePlaylist(getCurrentPlaylist(),
							intent.getStringExtra(EXTRA_FILENAME)); }
			}
		}
	}

	/**
	 * Returns a playlist only when the read succeeded and is not too old; otherwise returns null
	 * with STALE, NOT_FOUND or ERROR_LOADING set, or with LOADING left as is when the read was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist playlist = null;

		// Store the loader in a field, so it can be cancelled
		loader = new Playlist.PlaylistStore();
		if (null != loader) {
			try {
				// The time is taken before reading, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					long age = now - loader.savedAtMillis;
					// Example: a max age of one day (86,400,000 ms) and a save two hours ago gives
					// an age of 7,200,000, so FRESH. A save 25 hours ago, or a saved time after
					// now (negative age), gives STALE. A max age of 0 or less skips the check.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE); }
					else {
						// Do this only if the playlist has been read correctly,
						// and it is not older than the given maximum age
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist); }
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING); }
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); }
		}

		return playlist;
	}

	/**
	 * Ends with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast when the
	 * playlist or filename is missing or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean saved = false;

		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Keeping the store in the loader field lets onDestroy see it; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (null != loader) {
				try {
					loader.write(this, filename);
					saved = true; }
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename); }
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); }
	}

	/**
	 * Gives UNKNOWN before anything was stored; a stored string must be a PlaylistStatus constant
	 * name, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		if ((null != prefs) && prefs.contains(SETTINGS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SETTINGS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name())); }

		return status;
	}

	/**
	 * Keeps the field, which broadcasts put in their status extra, in step with the persisted
	 * copy.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SETTINGS_KEY_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (null != prefsEditor) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the new value is stored before the job goes on.
				prefsEditor.commit(); }
		}
	}

	/**
	 * Makes the playlist current before sending, so receivers and later expand or save intents
	 * find it through getCurrentPlaylist; a null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

		if (null != playlist) {
			Intent intent = new Intent();

			intent.setAction(PRIVATE_ACTION_PREFIX + ACTION_PLAYLIST_LOADED_SUFFIX);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Keep the playlist, so it can be accessed when it is expanded or saved
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent); }
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(PRIVATE_ACTION_PREFIX + ACTION_PLAYLIST_NOT_LOADED_SUFFIX);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent); }

	private void broadcastPlaylistExpanded(Playlist playlist) {

		// Note that the receivers of this broadcast will have to retrieve the playlist
		// through getCurrentPlaylist()

		Intent intent = new Intent();

		intent.setAction(PRIVATE_ACTION_PREFIX + ACTION_PLAYLIST_EXPANDED_SUFFIX);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (null != playlist) {
			// Same as for loading
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); }

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(PRIVATE_ACTION_PREFIX + ACTION_PLAYLIST_SAVED_SUFFIX);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent); }

	/**
	 * The status is always included, but filename and id only when non-null, so receivers must
	 * allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(PRIVATE_ACTION_PREFIX + ACTION_ERROR_SUFFIX);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename); }

		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A max age of 0 turns off the staleness check, so this load accepts a playlist of any age,
	 * unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent loadIntent = new Intent(PRIVATE_ACTION_PREFIX + ACTION_LOAD_SUFFIX,
				null, context, Audioplayer_1611605704_3c02a473b7_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	@Override
	public void onDestroy() {

		// Cancel a running loader, unless a playlist is being saved,
		// and cancel a running expander
		if (status != PlaylistStatus.SAVING) {
			// Only a store still loading or saving is marked cancelled.
			if ((null != loader) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistStore.State.CANCELLED; }
		}

		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel(); }

		super.onDestroy();
	}

}
