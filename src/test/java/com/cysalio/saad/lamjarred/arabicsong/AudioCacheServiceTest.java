/*
 * Runs AudioCacheService against a local HTTP server that serves a full song, an HTML page and a
 * slow stream, and answers 404 for any other path. Tests start the service with intents or call it
 * through its binder, then poll with waitFor, which keeps pumping. Each pump gives every service
 * the cache started to one controller per class, then idles the main looper so posted results
 * arrive. The checks cover downloaded files and their cache states, errors, cancelling, saving and
 * loading cache maps by file name, and leaving the foreground. tearDown destroys every service
 * that was created and stops the server.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Song body of 40000 bytes; downloaded files are compared with it byte for byte, and the slow
     * handler sends slices of it.
     */
    private static final byte[] SONG = new byte[40000];

    private Application app;
    private HttpServer server;
    /**
     * Counted down after each slow block is flushed, so a test can wait until bytes are flowing
     * before it cancels.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1);
    /** One instance per helper service, so a CANCEL reaches the downloader that runs. */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Every controller built by startCache or pump, so tearDown can destroy them all.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Last start id handed out by pump, raised before each start command so that no two commands
     * share one.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url reads the real port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow handler run without holding up other requests to the server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", SONG));
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 1000000 bytes, exactly 500 blocks of 2000, which at 20 ms
            // apart take about 10 s, long enough for a cancel to land mid-transfer; a closed
            // connection throws IOException, which ends the loop.
            exchange.sendResponseHeaders(200, 1000000);
            // Sends a block every 20 ms until the client goes away.
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(SONG, 0, 2000);
                    out.flush();
                    slowSent.countDown();
                    Thread.sleep(20);
                }
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
    }

    /** Destroys the services, so their receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : services) {
            controller.destroy();
        }
        server.stop(0);
    }

    @Test
    public void downloadCachesTheFileAutoplaysAndLeavesTheForeground() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = bind(controller);
        String url = url("/song.mp3");
        // Immutable broadcast PendingIntent handed to the cache for autoplay; its action is looked
        // for among the app's broadcasts once the download is done.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
        controller.withIntent(intent).startCommand(0, 1);
        // The download notification is in the foreground as soon as the command starts, before any
        // bytes arrive.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());

        waitFor(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.cached);
        File file = new File(cache.getFilePath(item.fileName));
        // The file lies in the directory given by CacheSettings, under the name recorded in the
        // cache item.
        assertEquals(new File(CacheSettings.getDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Another request for the downloaded track starts no download and stays out of the foreground.
        assertTrue(cache.download(url));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // DELETE removes the file and leaves the track known but no longer cached.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 2);
        // Deletion runs in the background, so the test waits for both the file and the cached flag
        // to go.
        waitFor(() -> !file.exists() && !cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);

        // A deletion that ends after the service is destroyed still removes the file.
        assertTrue(cache.download(url));
        waitFor(() -> cache.isCached(url));
        List<Runnable> deletion = new ArrayList<>();
        // The deletion tasks are queued instead of run, so the service can be destroyed first;
        // running them afterwards and idling the main looper then completes the deletion.
        ShadowPausedAsyncTask.overrideExecutor(deletion::add);
        assertTrue(cache.deleteCachedFile(url));
        controller.destroy();
        deletion.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }

    @Test
    public void htmlAnswersAndMissingFilesEndInError() {
        AudioCacheService cache = bind(startCache());
        String page = url("/page.mp3");
        String missing = url("/missing.mp3");
        assertTrue(cache.download(page));
        assertTrue(cache.download(missing));
        // A text/html answer and a 404 for an unmapped path both end in ERROR, leave no file and
        // leave the foreground.
        waitFor(() -> cache.getCacheItem(page).state == CacheItem.CacheState.ERROR
            && cache.getCacheItem(missing).state == CacheItem.CacheState.ERROR);
        assertFalse(cache.isCached(page) || cache.isCached(missing));
        assertFalse(new File(cache.getFilePath(page)).exists() || new File(cache.getFilePath(missing)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = bind(startCache());
        String url = url("/slow.mp3");
        cache.download(url);
        // pump starts the helper service the cache asked for, so the transfer actually begins.
        pump();
        // Waits up to 5 s for the first block, so the cancel below hits a running download.
        assertTrue(slowSent.await(5, TimeUnit.SECONDS));
        waitFor(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(url);
        waitFor(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(url));
        File dir = new File(CacheSettings.getDirectory());
        // The cache directory must be empty, so no partial file stays behind.
        assertEquals(0, dir.list().length);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheIsRestoredByAnotherInstance() {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService first = bind(controller);
        first.selectFile("test_cache.dat");
        // pump runs whatever the file selection started before entries are added to that file's
        // map.
        pump();
        first.setPlayable("http://127.0.0.1/a.mp3", true);
        first.setStatus("http://127.0.0.1/a.mp3", CacheItem.CacheState.PAUSED);
        // Saving writes the map to the private file named in the intent.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat")).startCommand(0, 1);
        waitFor(() -> app.getFileStreamPath("test_cache.dat").exists());
        // A new process starts with no maps in memory.
        AudioCacheService.registerCacheMap("test_cache.dat", null);

        ServiceController<AudioCacheService> controller2 = startCache();
        AudioCacheService second = bind(controller2);
        controller2.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat")).startCommand(0, 1);
        // The loaded map is taken up once its file is the selected one.
        second.selectFile("test_cache.dat");
        // Loading is asynchronous, so the test polls until the URL is tracked, then checks that
        // the cached flag and the PAUSED state came back from the file.
        waitFor(() -> second.isTracked("http://127.0.0.1/a.mp3"));
        CacheItem item = second.getCacheItem("http://127.0.0.1/a.mp3");
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
    }

    @Test
    public void downloadFinishedForAnotherFileIsSavedInThatFile() {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = bind(controller);
        cache.selectFile("a.dat");
        pump();
        String url = url("/song.mp3");
        cache.download(url);
        // This one fails after the switch; it leaves the foreground all the same.
        cache.download(url("/missing.mp3"));
        // The download finishes only after the screen has switched to another file.
        cache.selectFile("b.dat");
        // Waits for the foreground to end after both downloads, the failing one included.
        waitFor(() -> shadowOf(controller.get()).isForegroundStopped());
        // The URL belongs to a.dat's map, so it is not tracked while b.dat is selected.
        assertFalse(cache.isTracked(url));
        // The updater marks the download in a.dat on its own thread.
        waitFor(() -> contents(app.getFileStreamPath("a.dat")).contains("DOWNLOADED"));

        // Dropping a.dat's in-memory map makes the next selection read the updated file.
        AudioCacheService.registerCacheMap("a.dat", null);
        cache.selectFile("a.dat");
        waitFor(() -> cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
    }

    @Test
    public void loadIfAvailableMergesAndDeletesTheOldFile() {
        AudioCacheService cache = bind(startCache());
        cache.selectFile("old.dat");
        pump();
        cache.setStatus("http://127.0.0.1/old.mp3", CacheItem.CacheState.QUEUED);
        // Switching files saves the old one.
        cache.selectFile("new.dat");
        File old = app.getFileStreamPath("old.dat");
        waitFor(old::exists);
        cache.setStatus("http://127.0.0.1/new.mp3", CacheItem.CacheState.QUEUED);
        // Entries set after the switch go to new.dat's map, so the old URL is not seen until the
        // merge.
        assertFalse(cache.isTracked("http://127.0.0.1/old.mp3"));

        cache.loadIfAvailable("old.dat");
        // Merging adds the old entries to the current map and deletes old.dat, while the entry set
        // after the switch stays.
        waitFor(() -> cache.isTracked("http://127.0.0.1/old.mp3") && !old.exists());
        assertTrue(cache.isTracked("http://127.0.0.1/new.mp3"));
        // The merged file is not loaded again.
        cache.loadIfAvailable("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Sends a 200 with the exact body length, then the body; try-with-resources closes the stream,
     * which ends the exchange.
     */
    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Returns the file as UTF-8 text, or an empty string when it cannot be read, so waitFor keeps
     * polling while the file is still missing.
     */
    private static String contents(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Creates the service without starting it and records it so tearDown destroys it.
     */
    private ServiceController<AudioCacheService> startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // The binder from onBind is cast to ServiceBinder, and its serviceRef yields the service
        // instance the tests call directly.
        return ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent())).serviceRef.get();
    }

    /** Starts the services the cache started, as the system would, and runs the main looper. */
    @SuppressWarnings("unchecked")
    private void pump() {
        Intent next;
        // Drains every service start the app has recorded, including starts made by the services
        // this loop runs.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> helper = helpers.get(name);
            // The first start for a class builds its controller from that intent; later starts
            // reuse it, so a running download and its CANCEL meet in one instance.
            if (helper == null) {
                try {
                    helper = Robolectric.buildService((Class<? extends Service>)Class.forName(name), next).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                helpers.put(name, helper);
                services.add(helper);
            }
            helper.withIntent(next).startCommand(0, ++startId);
        }
        // Idling the main looper delivers results and broadcasts posted by the starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) {
        // Up to 1500 rounds of pump and a 10 ms sleep, so at least 15 s of sleeping before giving
        // up.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last pump and the assertion turn a timeout into a test failure instead of a quiet
        // return.
        pump();
        assertTrue(condition.getAsBoolean());
    }
}
