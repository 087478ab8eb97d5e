/*
 * Drives the Audio464918 screen through ScreenHost under Robolectric and checks what its list,
 * controls, menus, dialogs and services show after each step. Each test opens the screen by title,
 * acts on rows, buttons or menu items, then calls host.run() so the posted work settles before it
 * asserts. The load() and fetch() helpers bring in a loaded list by broadcast and wait out the
 * track-info task. A new ScreenHost is made for every test and closed after it; the assertions
 * read the player state from host.audio and the download state from host.cache.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Audio464918 as the host starts it from the launcher, with AudioService, AudioCacheService and its
 * playlist manager run for real on the intents the screen sends. Its list is built straight from
 * its arrays; lists with a live stream or web files reach it the way a loaded list does.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464918Test
{
    /**
     * Passed to host.open, which starts the screen under this title and returns it as an
     * Audio464918.
     */
    private static final String TITLE = "Songs 2";
    /**
     * A Playlist built with this id counts as a new copy of the screen's own list, as the
     * loaded-list test relies on.
     */
    private static final String LIST_ID = "Audio464918/playlist_892063_245788_464918";

    private Application app;
    private ScreenHost host;

    @Before
    public void setUp()
    {
        // Every test gets a new ScreenHost, so the started intents and service state begin empty.
        app = RuntimeEnvironment.getApplication();
        host = new ScreenHost();
    }

    @After
    public void tearDown()
    {
        // JUnit runs this after every test, even one that failed, so each open screen is closed.
        host.close();
    }

    /** Hands the screen a list the way its playlist manager does after loading one. */
    private void load(Playlist loaded)
    {
        // The list has to be in place before the broadcast goes out, because the screen reads it
        // when the broadcast arrives.
        Audio464918_PlaylistManager.setCurrentPlaylist(loaded);
        // LocalBroadcastManager hands the intent to receivers through the main thread's handler,
        // so nothing happens until host.run() drains the looper.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.run();
    }

    /** Waits for the screen's track-info task, then runs the main looper. */
    private void fetch() throws Exception
    {
        // The field is null when no lookup was started, and then only the looper is run.
        MetadataTask task = host.<Audio464918>screen().metadataTask;
        // get() blocks for up to 10 seconds until the background work ends, but onPostExecute is
        // posted to the main looper, so the screen sees the result only after host.run().
        if (task != null)
        {
            ((AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
        }
        host.run();
    }

    @Test
    public void listIsBuiltStraightFromTheArrays()
    {
        host.open(TITLE);

        // The three rows come from the screen's own arrays: tones A, B and C.
        assertEquals(3, host.list().getAdapter().getItemCount());
        assertEquals("Placeholder tone C", ((TextView) host.row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("One second at 494 Hz", ((TextView) host.row(2).findViewById(R.id.description)).getText().toString());
        // Nothing to expand: no manager is asked, and no refresh is offered.
        for (Intent intent : host.started)
        {
            assertFalse(intent.getComponent().getClassName().equals(Audio464918_PlaylistManager.class.getName()));
        }
        // The options menu holds no refresh item at all, not even a disabled one.
        assertNull(host.optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tapPlaysAndTheControlsFollowTheService()
    {
        Audio464918 activity = host.open(TITLE);
        // Row 1 is tone B, as the next and previous checks below confirm.
        host.row(1).performClick();
        host.run();

        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(host.audio.getNowPlayingText(), host.text(R.id.track_title));
        // The placeholder tone reports a full minute as its length.
        assertEquals("1:00", host.text(R.id.time_total));
        host.play(3000);
        assertEquals("0:02", host.text(R.id.time_current));

        // Paused, the time blinks; playing again, it stays.
        host.click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // 600 ms of clock is enough to land in the hidden phase of the blink; pressing play
        // afterwards makes the time stay visible.
        host.play(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // From B, next goes to C, and previous goes back to B.
        host.click(R.id.next);
        assertEquals("Placeholder tone C", host.audio.getCurrentItem().title);
        host.click(R.id.prev);
        assertEquals("Placeholder tone B", host.audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would; 30000 ms of
        // position is shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, host.audio.getPosition());
        assertEquals("0:30", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndStayAfterARestart()
    {
        Audio464918 activity = host.open(TITLE);
        // Shuffle starts off, so one tap turns it on; repeat goes from off to one track, then to
        // all tracks.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // After the screen is restarted, the menu's checked items show the modes that were saved.
        host.reopen();

        Menu menu = host.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuSetsModesSharesStopsAndFindsNoCurrentTrack()
    {
        host.open(TITLE);
        host.row(0).performClick();
        host.run();
        Menu menu = host.optionsMenu();
        // With nothing set, both modes show as off in the menu.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        host.choose(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertTrue(host.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());

        host.choose(R.id.share);
        // The shared text puts the service's now-playing text into the listening_to string.
        assertEquals(app.getString(R.string.listening_to, host.audio.getNowPlayingText()), host.sharedText());

        host.choose(R.id.goto_current_track);
        // Even with a track playing, this screen finds no current track and shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        host.choose(R.id.stop);
        assertTrue(host.audio.isStopped());
        // Stopping clears the status title to an empty string.
        assertEquals("", host.text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndKeepsItsDialogAndStatusOnRotation() throws Exception
    {
        host.open(TITLE);
        host.row(0).performClick();
        host.run();
        // The item numbered 6 on row 1 starts the track-info lookup that fetch() then waits out.
        host.select(1, 6);
        fetch();

        assertEquals("Placeholder tone B", host.dialogText(R.id.title_text));
        // The artist tag is read from the tone B asset.
        assertEquals("Artist 2", host.dialogText(R.id.artist_text));
        // Kept so it can be compared after rotation.
        String status = host.text(R.id.track_title);

        // After recreation the dialog flag, the artist field and the status line are all restored.
        Audio464918 rotated = host.recreate();

        assertTrue(rotated.showingTrackInfo);
        assertEquals("Artist 2", rotated.trackInfoArtist);
        assertEquals(status, host.text(R.id.track_title));
    }

    @Test
    public void aLoadedListKeepsThePlayingTrackAndShowsALiveStreamsStatus() throws Exception
    {
        // serve returns the page's full URL, and the stream below is built on the same server with
        // a different path. Of the comma-separated fields in the body, the assertions read 5 and 4
        // into the listeners line, 128 as the bitrate and the last field as the song.
        String page = host.serve("/7.html", "<html><body>5,1,9,100,4,128,Live song</body></html>");
        Audio464918 activity = host.open(TITLE);
        host.row(1).performClick();
        host.run();

        // A new copy of this list (same id) arrives, as from the playlist manager.
        Playlist loaded = new Playlist(LIST_ID, "", Arrays.asList(
                new AudioItem(page.replace("/7.html", "/stream"), "Live radio", "On air", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("tone2.ogg", "Placeholder tone B", "", AudioItem.TrackType.ASSET),
                new AudioItem("missing.ogg", "Missing tone", "Not among the assets", AudioItem.TrackType.ASSET)));
        load(loaded);

        // The service takes the loaded object itself, not a copy.
        assertSame(loaded, host.audio.getPlaylist());
        // Tone B was playing at row 1 and is at index 1 in the new list too, so the position is
        // kept and that row stays activated.
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(host.row(1).isActivated());

        host.select(0, 6);
        fetch();
        // The item's title and the stream's current song are joined by two line separators.
        assertEquals("Live radio" + System.getProperty("line.separator") + System.getProperty("line.separator") + "Live song",
                host.dialogText(R.id.title_text));
        String shoutcast = host.dialogText(R.id.shoutcast_text);
        assertTrue(shoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_current_listeners, 5, 4)));
        assertTrue(shoutcast.endsWith(app.getString(R.string.metadata_bitrate, 128)));

        // An asset that cannot be opened still shows the item's title and description.
        // (Robolectric prepares a managed dialog only when it creates it, so the fields are read.)
        host.select(2, 6);
        fetch();
        assertEquals("Missing tone", activity.trackInfoTitle);
        assertEquals("Not among the assets", activity.trackInfoDescription);
        assertTrue(activity.showingTrackInfo);
    }

    @Test
    public void ringtoneGoesThroughTheWriteSettingsAndPermissionDialogs()
    {
        // With the write-settings op reported as errored, the ringtone request first asks the user
        // to allow it.
        host.writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio464918 activity = host.open(TITLE);

        // The item numbered 1 on row 0 asks for tone A to be set as a ringtone and opens the
        // explanation dialog.
        host.select(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button leads to the system's write-settings screen, which the run
        // lets start.
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is delivered, so the screen's recheck passes and it
        // moves on to ask for storage access.
        host.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is passed back under request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Read before the host runs it.
        Intent ringtone = shadowOf(app).getNextStartedService();
        // The request names tone1.ogg inside the screen's asset folder, with the ringtone type.
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("tone1.ogg", ((AudioItem) ringtone.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).url);
        assertEquals("Audio464918", ringtone.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void contextMenuSharesATrackAndPlaysPausesStopsAndRestartsRows()
    {
        host.open(TITLE);
        // The item numbered 4 shares a track that is not playing, using its title.
        host.select(2, 4);
        assertEquals(app.getString(R.string.listening_to, "Placeholder tone C"), host.sharedText());

        // 14 plays row 1, 16 pauses it, 15 resumes it, 18 puts it back to position 0 and 17 stops
        // it.
        host.select(1, 14);
        assertTrue(host.audio.isPlaying());
        assertEquals("Placeholder tone B", host.audio.getCurrentItem().title);
        host.select(1, 16);
        assertTrue(host.audio.isPaused());
        host.select(1, 15);
        assertTrue(host.audio.isPlaying());
        // The 5 seconds of play make the reset to 0 a real change.
        host.play(5000);
        host.select(1, 18);
        assertEquals(0, host.audio.getPosition());
        host.select(1, 17);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void downloadGroupsReachTheCacheService() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first download gets its answer (none) only at the end, so the second waits behind it.
        CountDownLatch answer = new CountDownLatch(1);
        // The handler holds the request until the latch opens and then answers 404 with no body.
        String first = host.serve("/first.mp3", exchange -> {
            try
            {
                answer.await();
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Both files point to the same server; only the path differs.
        String second = first.replace("first", "second");
        host.open(TITLE);
        load(new Playlist(LIST_ID, "", Arrays.asList(new AudioItem(first, "First", "", AudioItem.TrackType.REMOTE_FILE),
                new AudioItem(second, "Second", "", AudioItem.TrackType.REMOTE_FILE))));

        // The list is cleared so the first intent recorded after it is the one the download item
        // sends.
        host.started.clear();
        host.select(0, 11);
        Intent download = host.started.get(0);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The item numbered 11 sends a download with autoplay set; 12 only queues one.
        assertTrue(download.getBooleanExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", false));
        host.select(1, 12);
        // The second file stays queued while the first is still waiting for its answer.
        assertEquals(CacheItem.CacheState.QUEUED, host.cache.getCacheItem(second).state);

        // Cancelling the queued item sends the cancel action to FileDownloader.
        host.select(1, 13);
        assertTrue(host.wasStarted("com.cysalio.saad.lamjarred.arabicsong.FileDownloader.action.CANCEL"));
        // Releasing the first download lets the queue move on, and the second is then marked
        // cancelled.
        answer.countDown();
        host.waitFor(() -> host.cache.getCacheItem(second).state == CacheItem.CacheState.CANCELLED);

        // With the first marked as playable, item 19 removes its cached copy.
        host.cache.setPlayable(first, true);
        host.select(0, 19);
        assertFalse(host.cache.isCached(first));
    }

    @Test
    public void cacheServiceIsBoundAndItsSyncRunsThenUnboundOnStop() throws Exception
    {
        // An entry of this list is left marked playing before the screen opens, so that the sync
        // has something to correct.
        host.cache.setStatus("tone1.ogg", CacheItem.CacheState.PLAYING);
        host.open(TITLE);
        // The sync runs off the test thread, so the test polls until the state changes.
        host.waitFor(() -> host.cache.getCacheItem("tone1.ogg").state != CacheItem.CacheState.PLAYING);

        // Nothing of this list plays, so the entry left playing is stopped.
        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getCacheItem("tone1.ogg").state);
        // Both services are bound while the screen is running.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        // Pausing and then stopping the screen releases both bindings.
        host.controller().pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Audio464918 activity = host.open(TITLE);
        // Up is sent straight through onOptionsItemSelected, and it starts MainActivity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
