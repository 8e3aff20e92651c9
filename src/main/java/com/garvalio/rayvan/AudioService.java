package com.garvalio.rayvan;

/**
 * Keeps the playlist the app plays, as the PlaylistManager services hand it over.
 */
public class AudioService {
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}
