package com.garvalio.rayvan;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as the media framework reads them; a tag the file lacks is null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    private TrackInfo(String title, String artist, String album, String genre, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /** The tags of the retriever's file, or null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && genre == null && year == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, genre, year);
    }
}
