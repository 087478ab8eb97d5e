/*
 * Tests the background fetch tasks under Robolectric. A local HTTP server answers only /7.html
 * with the string in page, and the tasks are given a /stream URL on the same host. The shadow
 * media retriever supplies tags for AssetFetchTask and StreamFetchTask. Each test runs a task,
 * waits for its background work, then idles the main looper so that results reach the listener or
 * callback fields that the asserts read.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    /**
     * Set on the test thread but read on the server's handler thread, so it is volatile.
     */
    private volatile String page;
    private String streamUrl;
    // The status page is answered once this opens; a test may hold it shut.
    private volatile CountDownLatch answer = new CountDownLatch(0);
    /**
     * Counted down when a request reaches the server, so the cancel test can act while that
     * request is still waiting for its answer.
     */
    private final CountDownLatch requested = new CountDownLatch(1);

    /**
     * onError adds to this list under its lock; the asserts read both lists by position, in the
     * order the tasks ran.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<IcecastMetadata> results = new ArrayList<>();
    private TrackInfo trackInfo;

    private final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
        @Override
        public void onMetadata(IcecastMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(String streamUrl, int errorCode) {
            synchronized (errors) {
                errors.add(streamUrl + " " + errorCode);
            }
        }
    };

    /**
     * Keeps only the latest TrackInfo, so each assert checks the most recent task.
     */
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            trackInfo = info;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the stream URL below is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requested.countDown();
            try {
                // With the default count of 0 this returns at once; if the wait times out after 10
                // seconds, the handler still answers.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = page.getBytes("UTF-8");
            // The length passed is the byte count of the UTF-8 body, which can differ from its
            // character count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * get() only waits for the background work; the result is delivered on the main looper, so
     * without idle() the listeners would not yet have run.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesListenersBitrateAndTitle() throws Exception {
        // The first six comma fields are read in order as current listeners 3, status 1, peak 7,
        // max 100, unique 2 and bitrate 128. The title keeps everything after the sixth comma,
        // including its own comma, and &amp; becomes &.
        page = "<html><head></head><body>3,1,7,100,2,128,Band - Song, Part 1 &amp; 2</body></html>";
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(new String[]{streamUrl});
        finish(task);

        assertTrue(errors.isEmpty());
        IcecastMetadata m = results.get(0);
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.streamStatus);
        assertEquals(7, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Band - Song, Part 1 & 2", m.getSongTitle());
    }

    @Test
    public void failuresReportTheStreamUrlAndEndWithEmpty() throws Exception {
        page = "<html><body>Icecast status</body></html>";
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(streamUrl);
        finish(task);
        task = new MetadataFetchTask(listener);
        task.execute("not a url");
        finish(task);
        // Once the server is stopped, the third request fails on the connection rather than on the
        // page.
        server.stop(0);
        task = new MetadataFetchTask(listener);
        task.execute(streamUrl);
        finish(task);

        assertEquals(streamUrl + " -1", errors.get(0));
        assertEquals("not a url -3", errors.get(1));
        // A network error is one the screens may retry, so it is neither -1 nor -3.
        assertEquals(streamUrl + " -2", errors.get(2));
        assertEquals(3, results.size());
        for (IcecastMetadata m : results) {
            // Each of the three failures also delivers the one shared empty instance, which is why
            // assertSame is used.
            assertSame(IcecastMetadata.empty(), m);
        }
    }

    @Test
    public void cancelStopsDelivery() throws Exception {
        // A page that is no status list would be reported as an error.
        page = "<html><body>Icecast status</body></html>";
        // A count of 1 holds the response back until after cancel(true).
        answer = new CountDownLatch(1);
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(streamUrl);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        MetadataTask running = task;
        running.cancel(true);
        answer.countDown();
        // The tasks run one after another: this one ends once the cancelled task has.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time, so once this task completes the cancelled task
        // has ended too.
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        // Neither onMetadata nor onError may fire after a cancel, even though the page would
        // otherwise produce an error.
        assertTrue(errors.isEmpty() && results.isEmpty());
    }

    @Test
    public void registeredTagsArriveAsTrackInfo() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow finds registered tags by data source, so this source is built from the same
        // descriptor, offset and length as afd.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset title");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        AssetFetchTask assetTask = new AssetFetchTask(callback);
        assetTask.execute(new AssetFileDescriptor[]{afd});
        finish(assetTask);

        assertEquals("Asset title", trackInfo.title);
        assertEquals("Asset artist", trackInfo.artist);
        // Keys with nothing registered come back as empty strings.
        assertEquals("", trackInfo.album);
        assertEquals("", trackInfo.year);

        // Nothing listens on port 1; the shadow answers from the registered keys without
        // connecting.
        String url = "http://127.0.0.1:1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        StreamFetchTask streamTask = new StreamFetchTask(callback);
        streamTask.execute(url);
        finish(streamTask);

        assertEquals("", trackInfo.title);
        assertEquals("Album", trackInfo.album);
        assertEquals("1999", trackInfo.year);

        // A source the retriever cannot read still answers, with no tags.
        String broken = "http://127.0.0.1:1/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        // Clearing it first proves that the broken source still produces a fresh callback.
        trackInfo = null;
        streamTask = new StreamFetchTask(callback);
        streamTask.execute(broken);
        finish(streamTask);

        assertEquals("", trackInfo.title);
        assertEquals("", trackInfo.artist);
    }
}
