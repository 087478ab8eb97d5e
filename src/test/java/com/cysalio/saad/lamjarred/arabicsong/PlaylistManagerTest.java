/*
 * Drives three playlist manager IntentServices directly: each request is built into a service,
 * created, handled synchronously on the test thread, and the local broadcasts it sends are
 * collected. The manager's current playlist is set and read through its static setter and getter,
 * and its status through getStatus, so a test sets up that state before each request and checks it
 * afterwards. SAVE and LOAD share one file in the app's files directory. TestManager feeds EXPAND
 * arrays the test builds, and a local HttpServer serves the remote m3u. The last two tests
 * exercise Playlist's next, previous and shuffle without any service.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Drives the playlist managers with the intents the screens send, and Playlist's navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus a name such as FILENAME or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.";
    /**
     * One file name used by both SAVE and LOAD, so a load reads what the save before it wrote.
     */
    private static final String FILE = "playlist_test.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It serves as the LOAD max age, and twice it back-dates
     * a list so that it counts as stale.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    /**
     * Filled by the receiver in run. It is cleared just before each request, so it only ever holds
     * the broadcasts of the latest request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Only the expand test starts a server; tearDown stops it when it is set.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The null check is needed because most tests never create a server. stop(0) returns
        // without waiting for open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    // Runs one request through the manager's worker method and collects its broadcasts.
    private void run(Class<? extends IntentService> manager, String prefix, Intent intent) {
        // create() runs the service's onCreate before the intent is handled by the overload below.
        run(prefix, Robolectric.buildIntentService(manager, intent).create());
    }

    /**
     * Takes an already created controller so the cancel test can deliver a command to the service
     * before its intent is handled.
     */
    private void run(String prefix, IntentServiceController<? extends IntentService> manager) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                broadcasts.add(received);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions under the manager's prefix are caught; any other
        // action the manager sends is not collected.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                                         "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter only if the filter lists every category the intent carries.
        // Adding this category lets broadcasts tagged CATEGORY_DEFAULT through, while broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        broadcasts.clear();
        // handleIntent runs the service's worker method synchronously, so the manager's work is
        // finished when this returns.
        manager.handleIntent();
        // LocalBroadcastManager hands broadcasts to receivers through a main-looper handler.
        // Without idling the looper before unregistering, the broadcasts would never reach the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String lastBroadcast() {
        // Throws when the request sent nothing. An action ending in "broadcast.ERROR" yields
        // "ERROR".
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /**
     * Each URL doubles as the track's title, descriptions are left null, and every track is typed
     * REMOTE_FILE.
     */
    private static Playlist playlist(String id, String... urls) {
        int n = urls.length;
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = "REMOTE_FILE";
        }
        return new Playlist.PlaylistExpander(id, "name")
            .expand(urls, urls, new String[n], types).getPlaylist();
    }

    @Test
    public void loadReportsMissingFreshStaleAndUnreadableFiles() throws Exception {
        String prefix = Audio464921_PlaylistManager.getActionPrefix();
        Intent load = new Intent(prefix + "action.LOAD", null, app, Audio464921_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        Intent save = new Intent(prefix + "action.SAVE", null, app, Audio464921_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);

        // This load runs before any SAVE in this test, so it is expected to report NOT_FOUND.
        run(Audio464921_PlaylistManager.class, prefix, load);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio464921_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // SAVE then LOAD keeps the list, its modes and its current index
        Playlist saved = playlist("Audio464921/playlist", "http://127.0.0.1/c.mp3", "http://127.0.0.1/a.mp3");
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        // SAVE writes whatever playlist is current in the manager, so the list is set here first.
        Audio464921_PlaylistManager.setCurrentPlaylist(saved);
        run(Audio464921_PlaylistManager.class, prefix, save);
        assertEquals(PlaylistStatus.SAVED, Audio464921_PlaylistManager.getStatus(app));
        // Clearing the current playlist ensures that the next LOAD result can only come from the
        // file.
        Audio464921_PlaylistManager.setCurrentPlaylist(null);

        run(Audio464921_PlaylistManager.class, prefix, load);
        assertEquals(PlaylistStatus.FRESH, Audio464921_PlaylistManager.getStatus(app));
        // get(0) is the first broadcast of that load, which carries the loaded list's id.
        assertEquals("Audio464921/playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio464921_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("http://127.0.0.1/c.mp3", loaded.getItemUrl(0));
        assertEquals(saved.getItem(1), loaded.getItem(1));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.matches(saved));

        // The age is that of the list's content, not of the file: saving an old list again does
        // not make it fresh
        saved.timestamp = System.currentTimeMillis() - 2 * DAY;
        Audio464921_PlaylistManager.setCurrentPlaylist(saved);
        // Two days old against a one-day MAX_AGE: 2 * 86,400,000 > 86,400,000, so the next load
        // reports STALE even though the file was just written.
        run(Audio464921_PlaylistManager.class, prefix, save);
        run(Audio464921_PlaylistManager.class, prefix, load);
        assertEquals(PlaylistStatus.STALE, Audio464921_PlaylistManager.getStatus(app));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The load intent the service sends accepts any age
        run(Audio464921_PlaylistManager.class, prefix, Audio464921_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, Audio464921_PlaylistManager.getStatus(app));

        // Overwriting the file with text that is not a playlist must give ERROR_LOADING rather
        // than NOT_FOUND.
        OutputStream out = new FileOutputStream(app.getFileStreamPath(FILE));
        out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        out.close();
        run(Audio464921_PlaylistManager.class, prefix, load);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio464921_PlaylistManager.getStatus(app));
    }

    /**
     * The manager with the screen's resource arrays replaced by the test's (ids 1 to 4: files,
     * titles, descriptions, types).
     */
    public static class TestManager extends Audio464922_PlaylistManager {
        /**
         * Static because Robolectric constructs the service itself. expand sets it before each
         * request; arrays[0] to arrays[3] hold files, titles, descriptions and types.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Only getStringArray is replaced; all other lookups go through the wrapped assets,
            // metrics and configuration. An id outside 1 to 4 indexes past the array and throws.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    private void expand(String prefix, String id, String... files) {
        int n = files.length;
        String[] types = new String[n];
        String[] titles = new String[n];
        for (int i = 0; i < n; i++) {
            // Entries starting with "http" become live streams, and all others assets; entry i is
            // titled "Title i".
            types[i] = files[i].startsWith("http") ? "LIVE_STREAM" : "ASSET";
            titles[i] = "Title " + i;
        }
        // Descriptions are an array of nulls, one per file.
        TestManager.arrays = new String[][] {files, titles, new String[n], types};

        // As the screen's expandPlaylist does it: an empty seed with the modes, then EXPAND
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = id;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.ownerClassName = "Owner";
        // The EXPAND request works on this seed, and the asserts below check that the seed's id,
        // modes and owner survive expansion.
        Audio464922_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, TestManager.class);
        // These ids are the ones TestManager's getStringArray maps: id k reads arrays[k - 1].
        intent.putExtra(EXTRA + "FILES_RES_ID", 1);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With saving after expansion requested, a successful expand ends with status SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(TestManager.class, prefix, intent);
    }

    @Test
    public void expandReplacesPlaylistFilesWithTheirTracks() throws Exception {
        // Port 0 lets the system choose a free port; the address actually bound is read back
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio/list.m3u", exchange -> {
            // Two entries. The relative "one" has an EXTINF title, so it becomes base/radio/one
            // titled "Radio One". The absolute URL has none, so it keeps its own URL and takes the
            // title of its m3u entry in the files array, "Title 1".
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio One\none\n\nhttp://127.0.0.1/two\n"
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String prefix = Audio464922_PlaylistManager.getActionPrefix();

        // Three entries: a plain asset, the served stream playlist, and an asset playlist read
        // from the screen's asset folder.
        expand(prefix, "Audio464917/playlist", "a.mp3", base + "/radio/list.m3u", "more_tracks.m3u");
        assertEquals(PlaylistStatus.SAVED, Audio464922_PlaylistManager.getStatus(app));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = Audio464922_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio464917/playlist", expanded.id);
        // The asset folder is taken from the id's part before the slash.
        assertEquals("Audio464917", expanded.assetFolder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
        assertEquals("Owner", expanded.ownerClassName);

        // plain entry, the two stream tracks, then the asset playlist's two tracks
        assertEquals(5, expanded.size());
        assertEquals("a.mp3", expanded.getItemUrl(0));
        assertEquals(base + "/radio/one", expanded.getItemUrl(1));
        assertEquals("Radio One", expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).type.isLiveStream());
        assertEquals("http://127.0.0.1/two", expanded.getItemUrl(2));
        assertEquals("Title 1", expanded.getItem(2).title);
        assertTrue(expanded.getItem(3).isAsset());
        assertEquals("track3.mp3", expanded.getItemUrl(3));
        assertEquals("Placeholder tone 4", expanded.getItem(4).title);

        // The server has no context for this path and answers 404, so the expand must end
        // ERROR_EXPANDING with ERROR as its last broadcast.
        expand(prefix, "Audio464917/playlist", base + "/missing.m3u");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio464922_PlaylistManager.getStatus(app));
        assertEquals("ERROR", lastBroadcast());
    }

    @Test
    public void cancelBeforeTheExpandRunsEndsItCancelledWithOneError() {
        String prefix = Audio464919_PlaylistManager.getActionPrefix();
        Audio464919_PlaylistManager.setCurrentPlaylist(playlist("Audio464919/playlist", "a.mp3"));
        IntentServiceController<Audio464919_PlaylistManager> manager = Robolectric.buildIntentService(
            Audio464919_PlaylistManager.class, new Intent(prefix + "action.EXPAND", null, app, Audio464919_PlaylistManager.class)).create();
        // CANCEL reaches the service through onStartCommand before the queued EXPAND is handled.
        // The expand must then end CANCELLED_EXPANDING and send one broadcast only, an ERROR.
        manager.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, Audio464919_PlaylistManager.class), 0, 1);

        run(prefix, manager);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio464919_PlaylistManager.getStatus(app));
        assertEquals(1, broadcasts.size());
        assertEquals("ERROR", lastBroadcast());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Three tracks starting at index 0. MANUAL and then TRACK_ENDED move to 1 and 2; one more
        // TRACK_ENDED, under the list's initial repeat mode, returns false and stays at 2.
        Playlist list = playlist("id", "u0", "u1", "u2");
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());

        // ALL_TRACKS wraps forward from 2 to 0, and previous from 0 wraps back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK keeps index 2 when a track ends, but previous still steps back to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(2, list.getCurrentIndex());
        list.previous();
        assertEquals(1, list.getCurrentIndex());

        // OFF: previous goes from 1 to 0, then returns false at 0 and leaves the index there.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.previous();
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheListOrder() {
        Playlist list = playlist("id", "u0", "u1", "u2", "u3", "u4");
        list.setCurrentIndex(2);
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // Shuffling with index 2 current must keep 2 current and leave the items in their list
        // order.
        list.shuffle();
        assertEquals(2, list.getCurrentIndex());

        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // Set.add returns false on a repeated index, so each of the five tracks is visited once
        // before next returns false.
        while (list.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(5, played.size());
        for (int i = 0; i < 5; i++) {
            assertEquals("u" + i, list.getItemUrl(i));
        }
        // and previous() walks the same order back
        int last = list.getCurrentIndex();
        // Stepping back and then MANUAL forward must land on the same index, so previous follows
        // the shuffled order rather than the list order.
        list.previous();
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, list.getCurrentIndex());
    }
}
