/*
 * Shows an audio file's track info. loadCallback gives AudioLoader an AudioLoadCallback bound to
 * this activity and item, and handleLoadResult hands showResult a failure runnable, a fallback
 * runnable and an info callback built on the same activity. The helpers are static and take the
 * activity as an argument, so those classes can clear the info text, write the six fields into it
 * and drop dialog 2.
 */
package com.garvalio.rayvan;

/**
 * Track info of the audio file it is started with: its name, and the title, artist and album
 * tags, and its path.
 */
public class Audioplayer_1611605704_3c02a473b7 extends TrackInfoActivity
{
    String errorMessage;
    String trackName;
    String title;
    String artist;
    String album;
    String comment;
    String itemPath;
    boolean infoReady;

    @Override
    AudioLoader.AudioCallback loadCallback( final AudioItem audioItem )
    {
        return new AudioLoadCallback( this, audioItem );
    }

    static void handleLoadResult( Audioplayer_1611605704_3c02a473b7 player, final AudioItem audioItem, final LoadResult loadResult )
    {
        player.showResult( loadResult, new TrackInfoFailedRunnable( player ),
                           new TrackInfoRunnable( player, audioItem ), new TrackInfoCallback( player, audioItem ) );
    }

    static void clearTrackInfo( Audioplayer_1611605704_3c02a473b7 player )
    {
        player.clearInfoText();
    }

    /**
     * Labels and values come in pairs, in display order: name, title, artist, album, comment,
     * path.
     */
    static void updateDisplay( Audioplayer_1611605704_3c02a473b7 player )
    {
        player.setInfoText( R.string.track_name, player.trackName,
                            R.string.track_title, player.title,
                            R.string.track_artist, player.artist,
                            R.string.track_album, player.album,
                            R.string.track_comment, player.comment,
                            R.string.track_location, player.itemPath );
    }

    static void refreshUi( Audioplayer_1611605704_3c02a473b7 player )
    {
        player.removeDialog( 2 );
    }
}
