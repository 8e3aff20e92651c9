package com.garvalio.rayvan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and details, and its tracks. A saved playlist is one JSON object in an
 * app-private file.
 */
public class Playlist {
	public String id;
	public String name;
	public String author;
	public String artwork;
	public String description;
	public String extras;
	public List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Reads a saved playlist (new PlaylistStore()) or writes one (new PlaylistStore(playlist)).
	 */
	public static class PlaylistStore {
		public enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from another thread to drop a read in progress.
		 */
		public volatile State state;
		/**
		 * The time write stored in the file, read back by read.
		 */
		public long savedAtMillis;
		private Playlist playlist;

		public PlaylistStore() {
			state = State.LOADING;
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
			state = State.SAVING;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * Throws FileNotFoundException when the file is missing. Content that is not a playlist
		 * leaves the store FAILED; a store cancelled meanwhile stays CANCELLED.
		 */
		public void read(Context context, String fileName) throws IOException {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final InputStream in = context.openFileInput(fileName);
			try {
				final byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; )
					bytes.write(buffer, 0, count);
			}
			finally {
				in.close();
			}
			State result;
			try {
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				final Playlist read = new Playlist();
				read.id = json.optString("id", null);
				read.name = json.optString("name", null);
				read.author = json.optString("author", null);
				read.artwork = json.optString("artwork", null);
				read.description = json.optString("description", null);
				read.extras = json.optString("extras", null);
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
							track.optString("description", null), track.optString("type", null)));
				}
				savedAtMillis = json.getLong("savedAtMillis");
				playlist = read;
				result = State.DONE;
			}
			catch (JSONException e) {
				result = State.FAILED;
			}
			if (state == State.LOADING)
				state = result;
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist with the current time as its save time.
		 */
		public void write(Context context, String fileName) throws IOException {
			final JSONObject json = new JSONObject();
			try {
				json.put("savedAtMillis", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("description", playlist.description);
				json.put("extras", playlist.extras);
				final JSONArray tracks = new JSONArray();
				for (AudioItem track : playlist.tracks)
					tracks.put(new JSONObject().put("title", track.title).put("path", track.path)
							.put("description", track.description).put("type", track.type));
				json.put("tracks", tracks);
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
			final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			}
			finally {
				out.close();
			}
			state = State.DONE;
		}
	}

	/**
	 * Makes a playlist with one track per file from a playlist's id, name and details.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String author;
		public String artwork;
		public String description;
		public String extras;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		/**
		 * Adds a track (title, path = file, description, type) for each file, stopping once
		 * cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == State.PENDING)
				state = State.RUNNING;
			for (int i = 0; i < files.length && state == State.RUNNING; i++)
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			if (state == State.RUNNING)
				state = State.DONE;
			return this;
		}

		public Playlist getPlaylist() {
			final Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.extras = extras;
			playlist.tracks = tracks;
			return playlist;
		}
	}
}
