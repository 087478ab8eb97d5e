/*
 * Robolectric tests drive the Audio464920 screen through a ScreenHost, which opens the screen by
 * its launcher label. The host also exposes the list rows, views, menus, the audio and cache
 * services and a local HTTP server. setUp builds a new host for each test and tearDown closes it.
 * Tests act through taps, options items and numbered context items, then advance playback or wait
 * on background work before checking views, toasts, dialogs and service state. Rows are switched
 * in place to a remote file or a live stream whose served replies the test controls.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Audio464920 opened from the launcher, with AudioService, AudioCacheService, FileDownloader,
 * SetRingtoneService and the playlist manager run for real on the intents the app sends; a
 * local server stands in for a remote file and a live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464920Test
{
    /**
     * Launcher label the host opens the screen by; the first test also expects it as the screen's
     * title.
     */
    private static final String TITLE = "Songs 4";

    private Application app;
    /**
     * A new host is built in setUp for every test, so no test reuses another's screen, services or
     * server.
     */
    private ScreenHost host;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ScreenHost();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * Replies 200 with the whole body, declaring its exact length; with the JDK server an empty
     * body would declare 0, which it treats as a chunked reply of unknown length.
     */
    private static void answer(HttpExchange exchange, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Presses OK on the track info dialog. */
    private void close()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click left queued on the main looper, so the dismissal is complete
        // before the next selection reopens track info.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFromTheLauncherWithTheTracksOfItsArrays()
    {
        Audio464920 activity = host.open(TITLE);

        assertEquals("Songs 4", activity.getTitle().toString());
        assertEquals(3, host.list().getAdapter().getItemCount());
        assertEquals("Placeholder tone E", ((TextView) host.row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", host.text(R.id.track_title));
        // Without a playlist file the list is built straight from the arrays: nothing to load or refresh.
        assertFalse(host.started.stream().anyMatch(intent -> String.valueOf(intent.getAction()).startsWith(Audio464920_PlaylistManager.getActionPrefix())));
        assertNull(host.optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        Audio464920 activity = host.open(TITLE);

        host.row(1).performClick();
        // Advances playback 3.5 s; the current time shows whole seconds, so 3500 ms reads "0:03",
        // while the seek bar, counted in milliseconds, is at least 3000.
        host.play(3500);

        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Placeholder tone D", host.text(R.id.track_title));
        assertEquals("1:00", host.text(R.id.time_total));
        assertEquals("0:03", host.text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 3000);
    }

    @Test
    public void controlsPausePlayStepAndSeek()
    {
        Audio464920 activity = host.open(TITLE);
        host.row(0).performClick();
        host.play(1000);

        activity.findViewById(R.id.pause).performClick();
        host.play(100);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused the time blinks.
        int shown = activity.findViewById(R.id.time_current).getVisibility();
        // Half a second later the visibility must have flipped, which is taken as one blink of the
        // paused time.
        host.play(500);
        assertTrue(shown != activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.play(100);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Resuming keeps the position reached before the pause, about 1000 ms, instead of starting
        // over.
        assertTrue(host.audio.getPosition() >= 1000);

        // From row 0 (tone C), two steps forward reach row 2 (tone E) and one step back reaches
        // row 1 (tone D); with shuffle off, next and prev walk the list in order.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        host.play(100);
        assertEquals("Placeholder tone E", host.text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.play(100);
        assertEquals("Placeholder tone D", host.text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, at 30000 ms; the player
        // must jump there and the time must read "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.play(100);
        assertEquals("0:30", host.text(R.id.time_current));
        assertTrue(host.audio.getPosition() >= 30000);
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndStayAfterARestart()
    {
        Audio464920 activity = host.open(TITLE);

        // Shuffle toggles on and off, while repeat cycles from off to the current song, then all
        // songs, then back to off, as the toasts after the restart show.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // Restarts the screen; both modes must come back, checked in the options menu and in the
        // audio service alike.
        activity = host.reopen();

        Menu menu = host.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audio.getPlaylistMode());
        // Repeat is at all songs, so one more press wraps round to off.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSetsModesSharesGoesToTheCurrentTrackAndStops()
    {
        Audio464920 activity = host.open(TITLE);
        host.row(0).performClick();
        host.play(1000);

        // Choosing repeat-one from the menu leaves shuffle untouched, so shuffle-off stays
        // checked.
        host.choose(R.id.repeat_mode_single);
        Menu menu = host.optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

        host.choose(R.id.share);
        assertEquals("Listening to Placeholder tone C", host.sharedText());

        host.choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Stopping resets the title to "No track" and brings the play button back.
        host.choose(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("No track", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception
    {
        Audio464920 activity = host.open(TITLE);

        // Context item 6 opens track info, which is read in the background; waitFor blocks until
        // the screen reports the dialog as showing.
        host.select(1, 6);
        host.waitFor(() -> activity.showingTrackInfo);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Placeholder tone D", host.dialogText(R.id.title_text));
        assertEquals("Artist 2", host.dialogText(R.id.artist_text));
        // Fields the tags leave empty come back null from dialogText, and an asset has no
        // live-stream status.
        assertNull(host.dialogText(R.id.album_text));
        assertNull(host.dialogText(R.id.shoutcast_text));
        assertEquals("One second at 294 Hz", host.dialogText(R.id.description_text));
        // Once the dialog is up, the screen holds neither a running metadata task nor a pending
        // item.
        assertNull(activity.metadataTask);
        assertNull(activity.pendingItem);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndSkipsAPageThatCannotBeRead() throws Exception
    {
        Audio464920 activity = host.open(TITLE);
        AudioItem stream = host.item(2);
        // The row's item is changed in place after opening, so the screen reads the new type and
        // address when the menu item runs.
        stream.type = AudioItem.TrackType.LIVE_STREAM;
        // Status fields by position, traced through the expected text: 3 current listeners, 1
        // online, 7 peak, 100 maximum, 2 unique, 128 kbps, then the song title.
        AtomicReference<String> page = new AtomicReference<>("<html><body>3,1,7,100,2,128,Band - Song</body></html>");
        AtomicInteger pageRequests = new AtomicInteger();
        String status = host.serve("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            answer(exchange, page.get().getBytes(StandardCharsets.UTF_8));
        });
        // The stream sits at /stream on the same server, and the screen is expected to request
        // /7.html beside it for the status.
        stream.url = status.replace("/7.html", "/stream");

        host.select(2, 6);
        host.waitFor(() -> activity.showingTrackInfo);
        String nl = System.getProperty("line.separator");
        // The song title from the status page is appended to the track title after a blank line.
        assertEquals("Placeholder tone E" + nl + nl + "Band - Song", host.dialogText(R.id.title_text));
        assertEquals("Stream is online" + nl + "Current listeners: 3 (2 unique)" + nl + "Peak listeners: 7" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", host.dialogText(R.id.shoutcast_text));

        // A page without the status is remembered and not asked for again.
        page.set("<html><body>Icecast</body></html>");
        // Round 0 fetches the new page, which is request 2, and marks it bad; round 1 finds the
        // stream in lastBadUrl and fetches nothing, so the count stays at 2.
        for (int round = 0; round < 2; round++)
        {
            close();
            host.select(2, 6);
            host.waitFor(() -> activity.showingTrackInfo);
        }
        // The bad entry is keyed by the stream's address, not by the status page's address.
        assertEquals(stream.url, activity.lastBadUrl);
        assertEquals(2, pageRequests.get());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTracksOwnText() throws Exception
    {
        Audio464920 activity = host.open(TITLE);
        // No asset by this name is expected, so reading the tags fails and the dialog falls back
        // to the track's own title and description.
        host.item(0).url = "missing.mp3";

        host.select(0, 6);
        host.waitFor(() -> activity.showingTrackInfo);

        assertEquals("Placeholder tone C", host.dialogText(R.id.title_text));
        assertNull(host.dialogText(R.id.artist_text));
        assertEquals("One second at 262 Hz", host.dialogText(R.id.description_text));
    }

    @Test
    public void progressWithoutATrackClosesWithAToast()
    {
        Audio464920 activity = host.open(TITLE);

        // Dialog 3, opened directly, has no track pending; the screen is expected to drop it and
        // show the toast instead.
        activity.showDialog(3);
        host.run();

        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheStatusText() throws Exception
    {
        Audio464920 activity = host.open(TITLE);
        host.row(0).performClick();
        host.play(1000);
        host.select(1, 6);
        host.waitFor(() -> activity.showingTrackInfo);

        // Recreating the screen, as a rotation does, must restore the open info dialog with the
        // same contents while row 0 keeps playing under the title.
        Audio464920 rotated = host.recreate();

        assertTrue(rotated.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Placeholder tone D", host.dialogText(R.id.title_text));
        assertEquals("Artist 2", host.dialogText(R.id.artist_text));
        assertEquals("Placeholder tone C", host.text(R.id.track_title));
    }

    @Test
    public void setAsRingtoneGoesThroughTheSettingsAndPermissionDialogs()
    {
        // Reporting the write-settings app-op as refused makes item 1 first bring up the dialog
        // that leads to the system settings screen.
        host.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio464920 activity = host.open(TITLE);

        host.select(0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission to modify system settings is needed to set the sound.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The grant is switched on before the settings result arrives, so the screen's recheck
        // passes and it moves on to the storage permission.
        host.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // The request code is read back rather than assumed and handed to
        // onRequestPermissionsResult unchanged.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // With both permissions held, the work is handed to SetRingtoneService; row 0's track is
        // track1.mp3 in the Audio464920 asset folder.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        assertEquals("Audio464920", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals("track1.mp3", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).url);
    }

    @Test
    public void contextMenuSharesTheTrack()
    {
        host.open(TITLE);

        // Context item 4 shares the row's track with the same text that the options menu uses.
        host.select(1, 4);

        assertEquals("Listening to Placeholder tone D", host.sharedText());
    }

    @Test
    public void contextMenuPlaysPausesResumesRestartsAndStops()
    {
        host.open(TITLE);

        // Items used on row 1: 14 plays, 16 pauses, 15 resumes, 18 restarts (back under a second
        // from about 5 s) and 17 stops.
        host.select(1, 14);
        host.play(5000);
        assertEquals("Placeholder tone D", host.audio.getNowPlayingText());
        host.select(1, 16);
        assertTrue(host.audio.isPaused());
        host.select(1, 15);
        assertTrue(host.audio.isPlaying());
        host.select(1, 18);
        assertTrue(host.audio.getPosition() < 1000);
        host.select(1, 17);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void contextMenuDownloadsCancelsDeletesAndPlaysARemoteFile() throws Exception
    {
        host.open(TITLE);
        AudioItem remote = host.item(2);
        // Turning the row into a remote file makes the download items act on the served address.
        remote.type = AudioItem.TrackType.REMOTE_FILE;
        // The file is held back until the download has been cancelled.
        CountDownLatch gate = new CountDownLatch(1);
        remote.url = host.serve("/tone.mp3", exchange -> {
            // The served bytes are the app's own track3.mp3 asset, sent only after the gate opens
            // or after 10 s.
            try (InputStream in = app.getAssets().open("Audio464920/track3.mp3"))
            {
                gate.await(10, TimeUnit.SECONDS);
                answer(exchange, in.readAllBytes());
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        });
        host.playable(remote.url);

        // Item 12 starts the download and item 13 cancels it while the server is still held at the
        // gate.
        host.select(2, 12);
        host.select(2, 13);
        // FileDownloader sees a cancel between reads: let the file come, the download must still end cancelled.
        gate.countDown();
        host.waitFor(() -> host.cache.getCacheItem(remote.url).state == CacheItem.CacheState.CANCELLED);

        // A second download runs to the end, item 19 deletes the cached file, and item 11 plays
        // the remote track, which leaves it cached again.
        host.select(2, 12);
        host.waitFor(() -> host.cache.isCached(remote.url));
        host.select(2, 19);
        host.waitFor(() -> !host.cache.isCached(remote.url));

        host.select(2, 11);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(remote.url, host.audio.getCurrentItem().url);
        assertTrue(host.cache.isCached(remote.url));
    }
}
