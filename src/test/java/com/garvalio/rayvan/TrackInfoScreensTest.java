/*
 * Robolectric tests that open several audio-player screens on a file: URI, let their background
 * load finish at once, and check what they show: the info dialog's text for a readable file, or a
 * failure toast plus the message held in the screen's errorMessage field. Each test goes through
 * the same chain: file() makes a cache file, assertTagged registers shadow metadata for its path,
 * open() launches the screen and drains the main looper, then assertShows or assertFails inspects
 * the result. Metadata and exceptions must be registered before open(), because the load has
 * already run by the time open() returns.
 */
package com.garvalio.rayvan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreensTest {

    /**
     * Artist and album lines shared by every tagged expectation, always sitting between the title
     * or name lines and the screen-specific tail.
     */
    private static final String TAGS = "Artist: Singer\nAlbum: Record\n";

    /** A file in the cache folder, made on disk when made is true. */
    private static File file(String name, boolean made) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        if (made) {
            // createNewFile returns false when the file already exists, so the assertion fails on
            // a leftover file instead of silently reusing it.
            assertTrue(file.createNewFile());
        }
        return file;
    }

    /** Starts screen as Android does, with the file: URI of file; the load runs at once. */
    private static <T extends Activity> T open(Class<T> screen, File file) {
        // Set before setup() so a task started while the activity is being created runs inline on
        // this thread rather than on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Drains the main looper so results posted by the load, such as the dialog or toast,
        // happen before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Dialog 3 is gone and dialog 2 shows text (%s: the file's path). */
    private static void assertShows(Class<? extends Activity> screen, File file, String text) {
        ShadowActivity activity = shadowOf(open(screen, file));
        // getDialogById returns null for an id that was never shown, so this requires dialog 3
        // never to have appeared.
        assertNull(activity.getDialogById(3));
        AlertDialog info = (AlertDialog) activity.getDialogById(2);
        // Only %s is replaced, so "Location: %s" becomes "Location: " followed by the cache path;
        // expectations without %s pass through unchanged.
        assertEquals(String.format(text, file.getPath()), shadowOf(info).getMessage().toString());
    }

    /** A tagged file. */
    private static void assertTagged(Class<? extends Activity> screen, String text) throws IOException {
        // Shadow metadata is keyed by the path string, which is why the File handed to assertShows
        // is rebuilt from this same path.
        String path = file("song.mp3", true).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Rock");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");
        assertShows(screen, new File(path), text);
    }

    /** The failure toast, and the status field holds the loader's message. */
    private static <T extends Activity> void assertFails(Class<T> screen, File file, String message,
            Function<T, String> status) {
        // Clears toasts recorded by earlier calls in the same test, so showedToast sees only this
        // screen's toast.
        ShadowToast.reset();
        T activity = open(screen, file);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.unable_to_get_track_info)));
        assertEquals(message, status.apply(activity));
    }

    @Test
    public void audioplayerActivityShowsTags() throws IOException {
        // The Title line holds the file name, not the "Tune" tag, and the registered year does not
        // appear on this screen.
        assertTagged(AudioplayerActivity.class, "Title: song.mp3\n" + TAGS + "Genre: Rock\nLocation: %s");
    }

    /** This screen shows the item's description (blank for a file) where the others show its path. */
    @Test
    public void screen9cb9d727adShowsTags() throws IOException {
        assertTagged(Audioplayer_1611605704_9cb9d727ad.class, "Title: song.mp3\n" + TAGS + "Year: 1999");
    }

    @Test
    public void screen4917a56a4dShowsTags() throws IOException {
        assertTagged(Audioplayer_1611605704_4917a56a4d.class, "Title: song.mp3\n" + TAGS + "Year: 1999\nLocation: %s");
    }

    @Test
    public void screenE8aa69f5c6ShowsTags() throws IOException {
        assertTagged(Audioplayer_1611605704_e8aa69f5c6.class, "Title: song.mp3\n" + TAGS + "Genre: Rock\nLocation: %s");
    }

    @Test
    public void screen3c02a473b7ShowsTags() throws IOException {
        // This screen puts the file name under Name and the title tag under Title, and shows
        // neither genre nor year.
        assertTagged(Audioplayer_1611605704_3c02a473b7.class, "Name: song.mp3\nTitle: Tune\n" + TAGS + "Location: %s");
    }

    @Test
    public void screen8a9b828390ShowsTags() throws IOException {
        assertTagged(Audioplayer_1611605704_8a9b828390.class, "Title: song.mp3\n" + TAGS + "Genre: Rock\nLocation: %s");
    }

    @Test
    public void screen54c20c3ebdShowsTags() throws IOException {
        assertTagged(Audioplayer_1611605704_54c20c3ebd.class, "Name: song.mp3\nTitle: Tune\n" + TAGS + "Location: %s");
    }

    @Test
    public void fileWithoutTagsShowsTitleAndLocation() throws IOException {
        assertShows(AudioplayerActivity.class, file("plain.ogg", true), "Title: plain.ogg\nLocation: %s");
        // made is false, but the file created on the previous line still exists; this path has no
        // registered metadata, so only the name and location lines are expected.
        assertShows(Audioplayer_1611605704_54c20c3ebd.class, file("plain.ogg", false), "Name: plain.ogg\nLocation: %s");
    }

    @Test
    public void missingFileFails() throws IOException {
        File file = file("gone.mp3", false);
        String message = "File not found: " + file.getPath();
        assertFails(Audioplayer_1611605704_3c02a473b7.class, file, message, a -> a.errorMessage);
        assertFails(Audioplayer_1611605704_8a9b828390.class, file, message, a -> a.errorMessage);
    }

    @Test
    public void unreadableFileFails() throws IOException {
        File file = file("broken.mp3", true);
        // The exception is keyed by a DataSource built from the path, so the retriever throws it
        // when given that source, and its message follows the colon in the expected text.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()),
                new IllegalArgumentException("no audio"));
        assertFails(Audioplayer_1611605704_e8aa69f5c6.class, file, "Unable to read " + file.getPath()
                + ": no audio", a -> a.errorMessage);
    }
}
