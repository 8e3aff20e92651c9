/*
 * Runs AudioCacheService, its helper services FileDownloader and AudioCacheSaver, and
 * AudioCacheMap under Robolectric against a local HTTP server. The tests cover downloads, errors,
 * cancelling, deletion, saving and loading named caches, and least-recently-used eviction. Each
 * test records every local broadcast of the cache and the downloader in broadcasts, then reads the
 * last one of an action through got. Services are created by hand. bind gives an instance that is
 * not started, and runStarted plays Android's part for whatever the code under test starts: it
 * delivers intents, runs worker threads and runs the main looper until nothing new is started.
 */
package com.garvalio.rayvan;

import static android.os.Looper.getMainLooper;
import static com.garvalio.rayvan.CacheItem.Status.DOWNLOADED;
import static com.garvalio.rayvan.CacheItem.Status.ERROR;
import static com.garvalio.rayvan.CacheItem.Status.CANCELLED;
import static com.garvalio.rayvan.CacheItem.Status.QUEUED;
import static com.garvalio.rayvan.CacheItem.Status.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are one of these prefixes plus a suffix, as B +
     * "DOWNLOADED". B is the cache service's broadcast prefix and D the downloader's.
     */
    private static final String ACTION = "com.example.app.AudioCache.action.";
    private static final String B = "com.example.app.AudioCache.broadcast.";
    private static final String D = "com.example.app.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";
    /**
     * These are static and single-use. Only the first /slow.mp3 request waits: once slowReleased
     * is at zero, later requests pass await at once, and counting slowRequested down again does
     * nothing.
     */
    private static final CountDownLatch slowRequested = new CountDownLatch(1);
    private static final CountDownLatch slowReleased = new CountDownLatch(1);
    /**
     * The server's root URL with the port it was given; every test URL appends a path to it.
     */
    private static String base;

    /**
     * Filled in delivery order by the receiver registered in setUp; each test instance starts with
     * it empty.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    /**
     * Serves /fail* with status 500, /page* as an HTML page, /slow.mp3 as 20000 bytes of audio
     * whose second half waits for slowReleased, and any other path as audio holding the path.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            // Other paths send their own path as the body, so a downloaded file can be checked
            // against its URL path, as "/one.mp3".
            byte[] body = slow ? new byte[20000] : path.getBytes();
            exchange.getResponseHeaders().add("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is sent up front. For /slow.mp3 that is the full 20000 bytes, though only
            // half are written before the wait.
            exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            if (slow) {
                out.write(body, 0, 10000);
                // Flushing pushes the first 10000 bytes to the client before the handler blocks,
                // so the download is under way when slowRequested fires.
                out.flush();
                slowRequested.countDown();
                try {
                    slowReleased.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(body, 10000, 10000);
            } else {
                out.write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a test in Robolectric's sandbox.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clearing it means each test starts with no named caches registered.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // FileDeleteTask deletes at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android creates the provider as the process starts; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(NetworkStatus.class);
        // The filter lists every cache and downloader broadcast the tests check; actions outside
        // it are not recorded.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : "DOWNLOADING DOWNLOADED ERROR DELETED SAVED LOADED ALREADY_IN_CACHE"
                .split(" ")) {
            filter.addAction(B + action);
        }
        for (String action : new String[] {"DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(D + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The last broadcast of the action. */
    private Intent got(String action) {
        // Returns null when the action was never sent, which the assertNotNull checks rely on.
        Intent result = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                result = intent;
            }
        }
        return result;
    }

    private static Looper worker(Service service) {
        // The looper of the service's worker thread, kept in this private field of IntentService;
        // runStarted pauses and idles it to control when queued intents are handled.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Does Android's part for the helper services started so far: one instance of each class
     * gets its intents through onStartCommand in the order they were started, then its worker
     * thread handles them; the broadcasts are delivered, and what they start is run in turn.
     */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // Keyed by class name, so a second intent for the same class goes to the instance created
        // for the first. Insertion order keeps the classes in first-start order.
        Map<String, Service> services = new LinkedHashMap<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(
                        (Class<Service>) Class.forName(name), intent).create().get();
                // Pausing the worker stops it from handling one intent before the rest are
                // delivered, so it sees them all in start order.
                shadowOf(worker(service)).pause();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, 0);
        }
        for (Service service : services.values()) {
            // Idling runs each worker until its queue is empty, one class after another in
            // first-start order.
            shadowOf(worker(service)).idle();
        }
        // Broadcasts and results posted by the workers reach receivers and the services only when
        // the main looper runs.
        shadowOf(getMainLooper()).idle();
        // Handling and the broadcasts may start further services. Recursion ends at a round that
        // starts none, and each round creates fresh instances.
        if (!services.isEmpty()) {
            runStarted();
        }
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind() {
        // The service is only created, not started. Tests call its methods directly or feed it
        // intents through onStartCommand.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    /** A bound service that was sent DOWNLOAD for url, with the started services run. */
    private AudioCacheService downloaded(String url) throws Exception {
        AudioCacheService service = bind();
        // Start id 1; later calls on the same service go on with 2 and 3.
        service.onStartCommand(
                new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        runStarted();
        return service;
    }

    private Intent download(String url, File file, String... refused) {
        // refused becomes the downloader's list of MIME types to turn down; with none given the
        // list is empty.
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", file.getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                        new ArrayList<>(Arrays.asList(refused)));
    }

    @Test
    public void downloadsIntoCurrentCacheOnce() throws Exception {
        String url = base + "/one.mp3";
        AudioCacheService service = downloaded(url);
        assertEquals("/one.mp3",
                new String(Files.readAllBytes(new File(service.getFilePath(url)).toPath())));
        assertNotNull(got(B + "DOWNLOADING"));
        assertNotNull(got(B + "DOWNLOADED"));
        assertEquals(DOWNLOADED, service.getItem(url).status);
        assertTrue(service.hasDownloadedFile(url));

        // A second request for a file already downloaded still returns true, but it only
        // broadcasts ALREADY_IN_CACHE and starts no downloader.
        assertTrue(service.download(url));
        shadowOf(getMainLooper()).idle();
        assertNotNull(got(B + "ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing is downloading, so no download notification is left in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        AudioCacheService service = bind();
        String[] urls = {base + "/fail.mp3", base + "/page.mp3"};
        // The expected texts come from the app's string resources, filled with the status code 500
        // and the served type text/html.
        String[] messages = {app.getString(R.string.download_failed_status, 500),
                app.getString(R.string.download_refused_type, "text/html")};
        // Both URLs go through the same bound service, so got must return the latest ERROR, the
        // one for the URL just tried.
        for (int i = 0; i < 2; i++) {
            service.download(urls[i]);
            runStarted();
            assertEquals(ERROR, service.getItem(urls[i]).status);
            assertEquals(messages[i], got(B + "ERROR").getStringExtra(EXTRA + "FILE"));
        }
    }

    @Test
    public void cancelledQueuedDownloadEndsCancelled() throws Exception {
        String url = base + "/three.mp3";
        AudioCacheService service = bind();
        service.download(url);
        // Cancelled while the download is only queued, since nothing started has run yet.
        service.cancelDownload(url);
        runStarted();
        assertEquals(CANCELLED, service.getItem(url).status);
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String url = base + "/four.mp3";
        AudioCacheService service = downloaded(url);
        String path = service.getFilePath(url);
        service.onStartCommand(
                new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // Only the main looper is idled: setUp makes FileDeleteTask run on the calling thread, and
        // its result is posted to the main looper.
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(path, got(B + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.hasDownloadedFile(url));
    }

    @Test
    public void savedCacheComesBackFromItsFile() throws Exception {
        String url = base + "/five.mp3";
        AudioCacheService service = downloaded(url);
        String path = service.getFilePath(url);
        // The unnamed cache is merged into the first file's.
        service.setCurrentFile("five");
        // Saving starts a service that writes the cache under the current name; runStarted runs it
        // and delivers SAVED.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        runStarted();
        assertEquals("five", got(B + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        assertNull(shadowOf(app).getNextStartedService());

        // A new process: nothing registered.
        service.onDestroy();
        // Clearing the registered cache for "five" makes the new instance read it from the file
        // the saver wrote.
        AudioCacheService.putCache("five", null);
        AudioCacheService later = bind();
        later.setCurrentFile("five");
        // Choosing a name that is not registered starts the work that loads it. The loaded map
        // must give back the same path and the DOWNLOADED status for url.
        runStarted();
        assertEquals("five", got(B + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(path, later.getFilePath(url));
        assertTrue(later.hasDownloadedFile(url));
        assertEquals(DOWNLOADED, later.getItem(url).status);
    }

    @Test
    public void changeWhileSavingIsSavedAgain() throws Exception {
        AudioCacheService service = bind();
        service.setCurrentFile("six");
        service.setItemStatus("first", READY);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        Intent save = null;
        // Drains the started services and keeps the last, the intent that saves "six".
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            save = started;
        // Robolectric's SystemClock.sleep moves the simulated clock forward without waiting, so
        // times read after this line are later than those read before it.
        SystemClock.sleep(5);
        // the saver writes the file; the change comes before its SAVED reaches the service
        Service saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        saver.onStartCommand(save, 0, 0);
        shadowOf(worker(saver)).idle();
        // This change lands after the file is written but before the service hears of SAVED, so
        // the map must still count as changed afterwards.
        service.setItemStatus("second", READY);
        shadowOf(getMainLooper()).idle();
        assertEquals("six", got(B + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        runStarted();
        // "second" is in the file only if the ONLY_IF_CHANGED save ran.
        assertTrue(AudioCacheMap.read(app, "six").contains("second"));
    }

    @Test
    public void requestLoadMergesOtherFileAndDeletesIt() throws Exception {
        // Capacity 9 and no listener. The map is written under the name "older" in the app's files
        // directory, which the exists check below looks at.
        AudioCacheMap older = new AudioCacheMap(9, null);
        older.setSize("old", 7);
        older.write(app, "older");
        AudioCacheService service = bind();
        service.setItemStatus("mine", READY);
        service.requestLoad("older");
        runStarted();
        // Items from both sides end up in the service's map, and the merged file is removed.
        assertEquals(7, service.getItem("old").size);
        assertTrue(service.containsItem("mine"));
        assertFalse(app.getFileStreamPath("older").exists());
        assertNotNull(got(B + "LOADED"));
    }

    @Test
    public void downloadForFormerFileIsRecordedThere() throws Exception {
        String url = base + "/seven.mp3";
        AudioCacheService service = bind();
        service.setCurrentFile("seven");
        service.download(url);
        // The file changes after the download is queued but before it runs. The result must still
        // be recorded in "seven", and the current map must not get url.
        service.setCurrentFile("other");
        runStarted();
        AudioCacheMap seven = AudioCacheMap.read(app, "seven");
        assertTrue(seven.hasDownloadedFile(url));
        assertTrue(new File(seven.getFilePath(url)).exists());
        assertFalse(service.containsItem(url));
        assertNotNull(got(B + "DOWNLOADED"));
    }

    @Test
    public void fullCacheDeletesOldestFile() throws Exception {
        String url = base + "/eight.mp3";
        AudioCacheService service = downloaded(url);
        String path = service.getFilePath(url);
        // With url already in the map, adding getDefaultCapacity more keys goes one past capacity.
        // url, the earliest and least recently used item, is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemStatus("key" + i, READY);
        }
        // The deletion result comes through the main looper, which must run before DELETED is
        // checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(url, got(B + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.containsItem(url));
    }

    @Test
    public void mapPastCapacityDropsLeastRecentlyUsed() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each deleted key with its result flag appended, as
        // "atrue".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, okay) -> deleted.add(key + okay));
        File file = File.createTempFile("map", ".mp3");
        map.setPath("a", file.getPath());
        map.setFlag("a", true);
        map.setStatus("b", QUEUED);
        // Reading a touches it, so b becomes the least recently used.
        map.getStatus("a");
        // c makes three items, so b is dropped. b has no file path, and no deletion is reported
        // for it.
        map.setStatus("c", QUEUED);
        shadowOf(getMainLooper()).idle();
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty());
        // d drops a, now the least recently used; its file is deleted and the listener gets key a
        // with okay true.
        map.setStatus("d", QUEUED);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("atrue"), deleted);
        assertFalse(file.exists());
    }

    @Test
    public void mergeTakesOnlyMissingItems() {
        AudioCacheMap map = new AudioCacheMap(9, null);
        AudioCacheMap other = new AudioCacheMap(9, null);
        map.setSize("a", 1);
        other.setSize("a", 2);
        other.setSize("b", 3);
        // a, present in both maps, keeps map's size 1; b, only in other, is copied with size 3.
        map.mergeFrom(other);
        assertEquals(1, map.get("a").size);
        assertEquals(3, map.get("b").size);
    }

    @Test
    public void downloaderRefusesListedTypesOnly() throws Exception {
        File file = File.createTempFile("page", ".mp3");
        // A page served as text/html is refused when that type is listed, and no file is left at
        // the target path.
        app.startService(download(base + "/page.mp3", file, "audio/mpeg", "text/html"));
        runStarted();
        assertNotNull(got(D + "ERROR"));
        assertFalse(file.exists());
        // With only audio/mpeg refused, the same page is saved with its body "/page.mp3".
        app.startService(download(base + "/page.mp3", file, "audio/mpeg"));
        runStarted();
        assertEquals("/page.mp3", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cancelStopsRunningDownloadNotLaterOnes() throws Exception {
        String url = base + "/slow.mp3";
        File file = File.createTempFile("slow", ".mp3");
        // The worker is not paused, so it begins fetching as soon as the first intent arrives; the
        // test waits on the server instead of idling.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(download(url, file), 0, 1);
        // The first download is now blocked mid-body in the server, with 10000 of its 20000 bytes
        // sent.
        slowRequested.await();
        // CANCEL arrives through onStartCommand while the worker is still inside the first
        // download, and it must stop only that one.
        downloader.onStartCommand(new Intent("com.example.app.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", url), 0, 2);
        slowReleased.countDown();
        // The same URL again. The server no longer blocks, and this download must not be hit by
        // the earlier cancel.
        downloader.onStartCommand(download(url, file), 0, 3);
        shadowOf(worker(downloader)).idle();
        shadowOf(getMainLooper()).idle();
        // Exactly two downloader broadcasts: the cancelled first download, then the complete
        // second, whose file has all 20000 bytes.
        assertEquals(Arrays.asList(D + "CANCELLED", D + "DOWNLOADED"),
                broadcasts.stream().map(Intent::getAction).collect(Collectors.toList()));
        assertEquals(20000, file.length());
    }
}
