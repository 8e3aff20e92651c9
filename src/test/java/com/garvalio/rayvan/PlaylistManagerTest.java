/*
 * Drives PlaylistManager and several other service classes through the same jobs by calling
 * onHandleIntent directly. Each local broadcast they send is recorded, and sent reduces it to a
 * string such as "PLAYLIST_NOT_LOADED STALE". The jobs cover saving a playlist and loading it
 * back, and loading a stale, missing or unreadable file. They also cover expanding a playlist from
 * string-array resources into AudioService, cancelling a running load, and the status kept in
 * shared preferences. Playlists are compared through text, one line holding every field and track,
 * against SAMPLE and EXPANDED.
 */
package com.garvalio.rayvan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are this prefix plus "action." or "broadcast." and a name, as PREFIX +
     * "action.SAVE".
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.garvalio.rayvan.PlaylistManager.extra.";
    /**
     * What text gives for sample's header after EXPAND adds the three tracks from the playlist
     * string-array resources.
     */
    private static final String EXPANDED = "p1|Walks|Ann|cover.png|Quiet|{\"mood\":\"calm\"}"
            + "|Morning Walk,/sdcard/Music/morning_walk.mp3,A calm piano piece,music"
            + "|River Sounds,/sdcard/Music/river_sounds.ogg,Water over stones,ambient"
            + "|Weekly News,/sdcard/Podcasts/weekly_news.mp3,The week in review,podcast";
    /**
     * What text gives for sample(); the second track's null description prints as "null".
     */
    private static final String SAMPLE = "p1|Walks|Ann|cover.png|Quiet|{\"mood\":\"calm\"}"
            + "|One,/music/one.mp3,First,music|Two,/music/two.ogg,null,speech";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver this instance registers; handle clears it before each job.
     */
    private final List<Intent> received = new ArrayList<>();
    /** The extra prefix of the service under test. */
    private String extra = EXTRA;

    /** Creates the service as Android does and records the local broadcasts under its prefix. */
    private <T extends IntentService> T create(Class<T> service, String prefix) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // These are the five broadcast names the tests check, under the service's own prefix, so a
        // class with a different prefix gets its own filter.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is only created, never started, so no worker thread handles intents; handle
        // invokes onHandleIntent itself.
        return Robolectric.buildService(service).create().get();
    }

    /** Hands the intent to onHandleIntent as the service's worker thread does. */
    private List<String> handle(IntentService service, Intent intent) throws Exception {
        received.clear();
        // onHandleIntent is looked up among the methods the class itself declares. The call runs
        // on the test thread and returns when the job is done.
        service.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        return sent();
    }

    /** The broadcasts sent since the last handle, each as "ACTION STATUS". */
    private List<String> sent() {
        // LocalBroadcastManager delivers on the main looper; idling it hands over the broadcasts
        // sent so far.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : received) {
            String status = broadcast.getStringExtra(extra + "STATUS");
            // Keeps the text after the last dot of the action and appends the status if set: an
            // ERROR broadcast with STATUS ERROR_LOADING gives "ERROR ERROR_LOADING".
            sent.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        return sent;
    }

    private static Intent intent(String action, String fileName) {
        // These are always PlaylistManager's names; runJobs builds intents for the other classes
        // from their own prefixes.
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Adds the four string-array ids that EXPAND reads, under the given extra prefix. */
    private static Intent withArrays(Intent expand, String extra) {
        return expand.putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private static void writeFile(String fileName, String content) throws Exception {
        // Mode 0 is private mode. It replaces any earlier content of the file in the app's files
        // directory, where LOAD finds names such as text.json.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(fileName, 0)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /** The playlist the services last handed to AudioService. */
    private static Playlist audioServicePlaylist() throws Exception {
        // The field is static, so get takes null and returns whatever the service code last stored
        // there.
        Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return (Playlist) playlist.get(null);
    }

    private static Playlist sample() {
        Playlist playlist = new Playlist();
        playlist.id = "p1";
        playlist.name = "Walks";
        playlist.author = "Ann";
        playlist.artwork = "cover.png";
        playlist.description = "Quiet";
        playlist.extras = "{\"mood\":\"calm\"}";
        playlist.tracks.add(new AudioItem("One", "/music/one.mp3", "First", "music"));
        playlist.tracks.add(new AudioItem("Two", "/music/two.ogg", null, "speech"));
        return playlist;
    }

    /** Every field and track of the playlist in one line. */
    private static String text(Playlist p) {
        // Fields are joined with '|' and track fields with ','; null parts print as "null".
        StringBuilder text = new StringBuilder(p.id + "|" + p.name + "|" + p.author + "|" + p.artwork + "|" + p.description + "|" + p.extras);
        for (AudioItem t : p.tracks)
            text.append('|').append(t.title).append(',').append(t.path).append(',').append(t.description).append(',').append(t.type);
        return text.toString();
    }

    @Test
    public void savedPlaylistLoadsBackWithEveryFieldAndTrack() throws Exception {
        PlaylistManager manager = create(PlaylistManager.class, PREFIX);
        PlaylistManager.setLoadedPlaylist(sample());
        // SAVE writes the playlist set as loaded to a.json and reports the name back in the
        // FILENAME extra.
        assertEquals(asList("PLAYLIST_SAVED"), handle(manager, intent("SAVE", "a.json")));
        assertEquals("a.json", received.get(0).getStringExtra(EXTRA + "FILENAME"));

        // Clearing the loaded playlist means the check below sees only what LOAD read from the
        // file.
        PlaylistManager.setLoadedPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), handle(manager, PlaylistManager.createLoadIntent(app, "a.json")));
        assertEquals("a.json", received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(SAMPLE, text(PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        PlaylistManager manager = create(PlaylistManager.class, PREFIX);
        PlaylistManager.setLoadedPlaylist(sample());
        handle(manager, intent("SAVE", "a.json"));
        // The sleep makes the saved file older than the 1 ms allowed below, so the load reports
        // STALE.
        Thread.sleep(10);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), handle(manager, intent("LOAD", "a.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(manager, intent("LOAD", "none.json")));
        // An empty name fails as an ERROR broadcast, while a file that is no playlist gives
        // PLAYLIST_NOT_LOADED.
        assertEquals(asList("ERROR ERROR_LOADING"), handle(manager, intent("LOAD", "")));
        // a file that is no playlist leaves the store failed
        writeFile("text.json", "not a playlist");
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(manager, intent("LOAD", "text.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.readStatus(app));
    }

    @Test
    public void expandAddsResourceTracksThenSaves() throws Exception {
        PlaylistManager manager = create(PlaylistManager.class, PREFIX);
        Playlist skeleton = sample();
        skeleton.tracks.clear();
        PlaylistManager.setLoadedPlaylist(skeleton);
        // SAVE_AFTER_EXPANDING makes this one job send both broadcasts and write x.json, which the
        // load below reads back.
        Intent expand = withArrays(intent("EXPAND", "x.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), EXTRA);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expand));
        assertEquals(EXPANDED, text(PlaylistManager.getLoadedPlaylist()));
        // The expanded playlist is also the one stored in AudioService's static field.
        assertEquals(EXPANDED, text(audioServicePlaylist()));

        PlaylistManager.setLoadedPlaylist(null);
        handle(manager, PlaylistManager.createLoadIntent(app, "x.json"));
        assertEquals(EXPANDED, text(PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrNameReportErrors() throws Exception {
        PlaylistManager manager = create(PlaylistManager.class, PREFIX);
        PlaylistManager.setLoadedPlaylist(null);
        // With no playlist loaded, EXPAND and SAVE each report an error; SAVE with an empty file
        // name does too, even with a playlist.
        assertEquals(asList("ERROR ERROR_EXPANDING"), handle(manager, intent("EXPAND", "x.json")));
        assertEquals(asList("ERROR ERROR_SAVING"), handle(manager, intent("SAVE", "a.json")));
        PlaylistManager.setLoadedPlaylist(sample());
        assertEquals(asList("ERROR ERROR_SAVING"), handle(manager, intent("SAVE", "")));
    }

    @Test
    public void cancelReachesRunningLoad() throws Exception {
        PlaylistManager manager = create(PlaylistManager.class, PREFIX);
        // A named pipe: the load blocks reading it until this test writes and closes it.
        File pipe = new File(app.getFilesDir(), "slow.json");
        // mkfifo runs as an outside command, so this needs a system that has it; exit code 0 means
        // the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // The load runs on its own thread because it blocks on the pipe, leaving the test thread
        // free to send CANCEL.
        Thread worker = new Thread(() -> manager.onHandleIntent(intent("LOAD", "slow.json")));
        worker.start();
        // Opening the write end returns only once the load has opened the read end.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // CANCEL goes through onStartCommand while the load still waits for data. Closing the
            // write end at the end of this block then lets the read finish.
            manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        }
        // Joining waits for the load to end before its broadcast is read.
        worker.join();
        assertEquals(asList("ERROR CANCELLED_LOADING"), sent());
    }

    @Test
    public void statusReadersAnswerFromStoredStatus() throws Exception {
        PlaylistManager manager = create(PlaylistManager.class, PREFIX);
        // Before any job the stored status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
        handle(manager, intent("LOAD", "none.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus(app));
        // The manager keeps its status under STATUS in these preferences; writing it directly sets
        // each state the readers answer from.
        SharedPreferences prefs = app.getSharedPreferences("com.garvalio.rayvan.Audioplayer_1611605704_9cb9d727ad.PlaylistManager", 0);
        // Each row pairs a stored status with the expected values of isLoadingOrExpanding,
        // isExpanding and isSavingOrExpanding. EXPANDING counts for all three, LOADING only for
        // the first and SAVING only for the last.
        for (String[] c : new String[][] {{"LOADING", "true false false"}, {"EXPANDING", "true true true"}, {"SAVING", "false false true"}}) {
            // commit writes at once, so the readers see the new status on the next line.
            prefs.edit().putString("STATUS", c[0]).commit();
            assertEquals(c[1], PlaylistManager.isLoadingOrExpanding(app) + " " + PlaylistManager.isExpanding(app) + " " + PlaylistManager.isSavingOrExpanding(app));
        }
    }

    /**
     * Through a copy: SAVE its current playlist and LOAD it back with every field and track;
     * EXPAND it, which hands the expanded playlist to AudioService; LOAD a file that is no
     * playlist.
     */
    private void runJobs(Class<? extends IntentService> copy) throws Exception {
        // The class's own action prefix; create registers for broadcasts under it.
        String prefix = (String) copy.getMethod("getActionPrefix").invoke(null);
        IntentService service = create(copy, prefix);
        Method setCurrent = copy.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        setCurrent.invoke(null, sample());
        Intent load = (Intent) copy.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, app, "copy.json");
        String fileNameKey = null;
        // The extra prefix comes from the load intent's FILENAME key. For a key
        // "X.extra.FILENAME", extra becomes "X.extra.", which sent then uses for STATUS.
        for (String key : load.getExtras().keySet())
            if (key.endsWith("FILENAME"))
                fileNameKey = key;
        extra = fileNameKey.substring(0, fileNameKey.length() - "FILENAME".length());
        // SAVE reuses the load intent's extras with only the action changed, so it writes
        // copy.json, the file the load then reads.
        assertEquals(asList("PLAYLIST_SAVED"), handle(service, new Intent(load).setAction(prefix + "action.SAVE")));
        setCurrent.invoke(null, (Object) null);
        assertEquals(asList("PLAYLIST_LOADED"), handle(service, load));
        assertEquals(SAMPLE, text((Playlist) copy.getDeclaredMethod("getCurrentPlaylist").invoke(null)));

        // An empty file name goes with EXPAND here, and only PLAYLIST_EXPANDED is expected, with
        // no save.
        Intent expand = withArrays(new Intent(prefix + "action.EXPAND").putExtra(fileNameKey, ""), extra);
        assertEquals(asList("PLAYLIST_EXPANDED"), handle(service, expand));
        assertEquals(EXPANDED, text(audioServicePlaylist()));

        writeFile("text.json", "not a playlist");
        // The same load intent, pointed at text.json, which holds no playlist.
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(service, new Intent(load).putExtra(fileNameKey, "text.json")));
    }

    @Test
    public void copy003cbf4c44RunsEachJob() throws Exception {
        // Each of these tests runs the jobs of runJobs against one class; they differ only in the
        // class passed.
        runJobs(Audioplayer_1611605704_003cbf4c44_PlaylistManager.class);
    }

    @Test
    public void copy3c02a473b7RunsEachJob() throws Exception {
        runJobs(Audioplayer_1611605704_3c02a473b7_PlaylistManager.class);
    }

    @Test
    public void copy4917a56a4dRunsEachJob() throws Exception {
        runJobs(Audioplayer_1611605704_4917a56a4d_PlaylistManager.class);
    }

    @Test
    public void copy54c20c3ebdRunsEachJob() throws Exception {
        runJobs(Audioplayer_1611605704_54c20c3ebd_PlaylistManager.class);
    }

    @Test
    public void copy8a9b828390RunsEachJob() throws Exception {
        runJobs(Audioplayer_1611605704_8a9b828390_PlaylistManager.class);
    }

    @Test
    public void copyD123e20421RunsEachJob() throws Exception {
        runJobs(Audioplayer_1611605704_d123e20421_PlaylistManager.class);
    }

    @Test
    public void copyE8aa69f5c6RunsEachJob() throws Exception {
        runJobs(Audioplayer_1611605704_e8aa69f5c6_PlaylistManager.class);
    }
}
