/*
 * Runs playlist work from a queue of intents: it loads a stored playlist from a file, expands the
 * current playlist from string-array resources, saves it, or cancels the work. Each step records a
 * status through setStatus. The status is kept in a field and in shared preferences, so static
 * helpers such as getStatus can read it from any context. Results go out as local broadcasts whose
 * actions share ACTION_BASE. The loaded or expanded playlist is kept in a static field that EXPAND
 * and SAVE then use, so a load or setCurrentPlaylist must come first. CANCEL takes effect in
 * onStartCommand, which flags the shared loader and expander that the worker checks.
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

public class Audioplayer_1611605704_54c20c3ebd_PlaylistManager extends IntentService
{
	/**
	 * Every request action and broadcast action starts with this prefix. getActionPrefix exposes
	 * it so receivers can match the broadcasts.
	 */
	private static final String ACTION_BASE =
		"com.example.audio.Audioplayer_1611605704_54c20c3ebd.PlaylistManager.";

	private static final String PREFERENCES_NAME =
		"com.example.audio.Audioplayer_1611605704_54c20c3ebd.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	// Broadcast actions.

	private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE +
		"broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE +
		"broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE +
		"broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE +
		"broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_ERROR = ACTION_BASE +
		"broadcast.ERROR";

	private static final String STATUS_KEY = "STATUS";

	// Maximum playlist age used when a load request does not give one: one day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The field is static, so it outlives a single service instance between intents. EXPAND reads
	 * it, SAVE writes it out, and only a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last status for this instance. The error and not-loaded broadcasts read it, so
	 * setStatus must be called before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String EXTRA_BASE = "com.example.audio.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE +
		"extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE +
		"extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onStartCommand on the main thread and read by the worker thread, hence volatile. Once
	 * set, it stays true for this service instance.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistStore loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1611605704_54c20c3ebd_PlaylistManager()
	{
		super("Audioplayer_1611605704_54c20c3ebd_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service that loads the given file with the age check
	 * turned off.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(
			ACTION_LOAD,
			null, context, Audioplayer_1611605704_54c20c3ebd_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the playlist is
	 * fresh enough. Otherwise it returns null with the status set to STALE, ERROR_LOADING or
	 * NOT_FOUND. On a cancel the status stays LOADING, and the caller detects the cancel.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		try
		{
			loader = new Playlist.PlaylistStore();

			if (loader != null)
			{
				// The time is taken before the read, so the age excludes the time spent reading.
				long now = System.currentTimeMillis();
				loader.read(this, fileName);

				if (! loader.isCancelled() && ! loader.hasFailed())
				{
					long deltaMilliseconds = now - loader.savedAtMillis;
					// Example: with a one-day limit (86400000 ms) and a file saved 90000000 ms
					// ago, the delta exceeds the limit and the result is STALE. A negative delta,
					// meaning a save time in the future, also counts as stale. A limit of 0
					// accepts any age.
					if (maxAgeMillisecs > 0 &&
						  (deltaMilliseconds < 0 || deltaMilliseconds > maxAgeMillisecs))
					{
						// too stale
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(
							playlist
						);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException exception)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * With no stored key this returns UNKNOWN. A stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
			PREFERENCES_NAME,
			Context.MODE_PRIVATE
		);

		// Reads the persisted value rather than a service field, so this works even when no
		// service instance exists.
		if (preferences != null && preferences.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(
				preferences.getString(
					STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null or empty name fails before any store is created, and it still sends an error
		// broadcast.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistStore(playlist);

			if (loader != null)
			{
				try
				{
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException exception)
				{
					exception.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the stored copy together. commit writes synchronously, so a static
	 * status query sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(
			PREFERENCES_NAME,
			Context.MODE_PRIVATE
		);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Only the arguments that are not null are added as extras. The status extra comes from the
	 * field, so callers set the status first.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager. onCreate runs before any intent is handled,
		// so it is ready by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the IntentService worker thread, one intent at a time, in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always sets it to 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist;

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Cancellation is checked after the load returns, so a cancel during the read
					// gives CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);

							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Storing the playlist here makes it the source for later EXPAND and
							// SAVE intents.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null)
				{
					final String playlistId = sourcePlaylist.id;

					int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty name turns saving off. A null name passes this test, and
					// savePlaylist then records ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(fileName) &&
						                             intent.getBooleanExtra(
							                             EXTRA_SAVE_AFTER_EXPANDING,
							                             false);

					Playlist expandedPlaylist = null;

					// A cancel that arrived earlier skips the resource reads entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

							if (expander != null)
							{
								// All four resource ids must name existing string arrays.
								// getStringArray throws Resources.NotFoundException for an unknown
								// id such as the default 0.
								String[] fileNames = resources.getStringArray(fileNamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								expander.author = sourcePlaylist.author;
								expander.extras = sourcePlaylist.extras;

								expandedPlaylist = expander.expand(fileNames, titles, descriptions,
									                  trackTypes
								).getPlaylist();
							}
						}
					}

					// The expander is checked after expand returns, so a cancel that lands
					// mid-expansion wins over its result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							// broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist, so a later SAVE writes the expanded
							// version.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist,
								fileName
							);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the current playlist holds. If none has been loaded or set, the
				// result is ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches a
			// running load or expand. If it were handled in onHandleIntent, it would wait behind
			// that work in the queue.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
