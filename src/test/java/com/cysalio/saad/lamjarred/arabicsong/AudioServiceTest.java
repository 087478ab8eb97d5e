/*
 * Tests AudioService in Robolectric by giving it playlists, starting it with play and pause
 * intents and advancing the main looper clock, while a local broadcast receiver records each state
 * change and error in events. Tracks are REMOTE_FILE items whose media info in ShadowMediaPlayer
 * gives them a one-second length. The tests cover the end of a list under each repeat mode, a play
 * request that must load its list first, and manager notifications for lists that are not the one
 * playing. They also cover a track whose data source fails.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioService with the intents and calls of the screens and playlist managers, and
 * follows its broadcasts. The MediaPlayer is Robolectric's: each track plays for one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String URL_A = "http://127.0.0.1/a.mp3";
    private static final String URL_B = "http://127.0.0.1/b.mp3";
    /**
     * Set as each list's owner class; the foreground notification is expected to open this class.
     */
    private static final String OWNER = "com.cysalio.saad.lamjarred.arabicsong.Audio464917";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    // The STATE of each STATE_CHANGED broadcast, and "ERROR" for each ERROR broadcast
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(1000, 0) gives a duration of 1000 ms and no preparation delay, so a track ends
        // one simulated second after it starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_A), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_B), new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // An intent filter matches only when every category of the intent is in the filter, so the
        // default category is added to accept broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                events.add((state != null) ? state : "ERROR");
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private Playlist list(String id, Playlist.RepeatMode repeatMode, String... urls) {
        List<AudioItem> items = new ArrayList<>();
        for (String url : urls) {
            items.add(new AudioItem(url, url.substring(url.lastIndexOf('/') + 1), "", AudioItem.TrackType.REMOTE_FILE));
        }
        Playlist playlist = new Playlist(id, null, items);
        playlist.repeatMode = repeatMode;
        playlist.ownerClassName = OWNER;
        return playlist;
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * The play action comes from the service itself, and the index chooses the track to start.
     */
    private Intent playIntent(int index) {
        return new Intent(service.getPlayAction(), null, app, AudioService.class)
            .putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    private void idle(long millis) {
        // Advances the main looper's clock by the given time and runs everything due in it, track
        // completions included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTwoTracksToTheEndByRepeatMode() {
        // OFF: both tracks, then stopped out of the foreground
        Playlist off = list("a/list", Playlist.RepeatMode.OFF, URL_A, URL_B);
        service.setPlaylist(off);
        start(playIntent(0));
        // 5000 ms covers both one-second tracks, and with OFF the list stops after the second one.
        idle(5000);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), events);
        assertEquals(1, off.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, off.playerState);
        assertTrue(shadowOf(service).isForegroundStopped());

        // ALL_TRACKS: the last track wraps to the first
        Playlist all = list("a/list", Playlist.RepeatMode.ALL_TRACKS, URL_A, URL_B);
        service.setPlaylist(all);
        start(playIntent(1));
        // Starting at index 1, after 1500 ms track B has ended and play has wrapped to index 0.
        idle(1500);
        assertEquals(0, all.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK: the same track again
        Playlist one = list("a/list", Playlist.RepeatMode.ONE_TRACK, URL_A, URL_B);
        service.setPlaylist(one);
        start(playIntent(1));
        // After 2500 ms track B has ended and started again, and the index is still 1.
        idle(2500);
        assertEquals(1, one.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("b.mp3", service.getNowPlayingText());

        // While playing, the foreground notification opens the list's screen
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playRequestForAnotherListLoadsItFirst() {
        Intent load = Audio464917_PlaylistManager.createLoadIntent(app, "Audio464917_playlist.json");
        Intent play = playIntent(1)
            .putExtra(AudioService.EXTRA_PLAYLIST_ID, "a/list")
            .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        start(play);
        // The service starts the load PendingIntent instead of playing; filterEquals ignores
        // extras, so this only compares the intent's action, data, type, class and categories.
        assertTrue(load.filterEquals(shadowOf(app).getNextStartedService()));
        // No list is set until the manager reports the loaded one.
        assertNull(service.getPlaylist());

        // The manager hands over the loaded list from its worker thread
        Playlist loaded = list("a/list", Playlist.RepeatMode.OFF, URL_A, URL_B);
        AudioService.notifyPlaylistLoaded(loaded);
        // Idling lets the handed-over list reach the service, which then plays the requested index
        // 1.
        idle(100);
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A request still waiting for its list is dropped by the next request: the list loaded later is not played.
        start(playIntent(0).putExtra(AudioService.EXTRA_PLAYLIST_ID, "b/list")
            .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        start(new Intent(service.getPauseAction(), null, app, AudioService.class));
        AudioService.notifyPlaylistLoaded(list("b/list", Playlist.RepeatMode.OFF, URL_B));
        idle(100);
        assertTrue(service.isPaused() && service.getPlaylist() == loaded);
    }

    @Test
    public void managerHooksLeaveAPlayingListAlone() {
        Playlist playing = list("a/list", Playlist.RepeatMode.OFF, URL_A, URL_B);
        service.setPlaylist(playing);
        start(playIntent(0));
        idle(100);

        // The list before expansion has no tracks; another loaded list is not this one
        AudioService.notifyPlaylistExpanded(list("a/list", Playlist.RepeatMode.OFF));
        AudioService.notifyPlaylistLoaded(list("b/list", Playlist.RepeatMode.OFF, URL_B));
        idle(100);
        assertSame(playing, service.getPlaylist());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableTrackStopsBeforeTheError() {
        String bad = "http://127.0.0.1/bad.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreadable"));
        service.setPlaylist(list("a/list", Playlist.RepeatMode.OFF, bad));
        start(playIntent(0));
        idle(100);
        // The failing data source ends preparation, so Stopped is broadcast before the ERROR
        // broadcast.
        assertEquals(Arrays.asList("Preparing", "Stopped", "ERROR"), events);
        assertTrue(service.isStopped());
    }
}
