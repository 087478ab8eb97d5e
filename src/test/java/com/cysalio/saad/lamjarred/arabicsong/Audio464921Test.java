/*
 * Robolectric tests drive the Audio464921 screen, opened by its launcher label through a
 * ScreenHost, over four rows: two asset tones, a remote file and a live stream. Tests act through
 * taps, buttons, options items and numbered context items, then advance playback or wait on
 * background work before checking views, toasts, the info fields and service state.
 * finishTrackInfo joins the screen's track info task and then runs the main thread, so the result
 * is shown. Row addresses are changed in place to paths on the host's local server when a test
 * needs a live reply.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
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

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Audio464921 opened from the launcher, with AudioService, AudioCacheService and
 * SetRingtoneService run for real on the intents the screen sends. Its list is built straight
 * from its track arrays: two asset tones, a remote file and a live stream (local addresses).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464921Test
{
    /**
     * Launcher label the host opens the screen by, and the title the first test expects.
     */
    private static final String TITLE = "Songs 5";

    private Application app;
    private ScreenHost host;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        host = new ScreenHost();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /** Points a row's track at a path of the host's local web server. */
    private void serve(int position, String path, String body) throws Exception
    {
        // The row's item is changed in place, so the screen picks up the served address the next
        // time it acts on that row.
        host.item(position).url = host.serve(path, body);
    }

    /** Waits for the screen's track info task, if still running, and shows what it delivers. */
    private void finishTrackInfo() throws Exception
    {
        // Null once the task has been cleared or when none was started; otherwise get waits up to
        // 10 s and throws TimeoutException rather than hang.
        MetadataTask task = host.<Audio464921>screen().trackInfoTask;
        if (task != null)
        {
            ((AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
        }
        // AsyncTask.get only waits for the background result, while onPostExecute runs on the main
        // looper, hence this run.
        host.run();
    }

    @Test
    public void launcherOpensTheListBuiltStraightFromTheArrays()
    {
        Audio464921 activity = host.open(TITLE);

        // Four rows in array order, row 3 being the live stream.
        assertEquals(4, host.list().getAdapter().getItemCount());
        assertEquals("Placeholder radio", ((TextView) host.row(3).findViewById(R.id.title)).getText().toString());
        assertEquals("Songs 5", activity.getTitle().toString());
        // No playlist file among the arrays: the playlist manager is never asked.
        for (Intent intent : host.started)
        {
            // Matching on the class name covers any intent to the playlist manager, whatever its
            // action.
            assertFalse(intent.toString(), intent.getComponent().getClassName().contains("PlaylistManager"));
        }
    }

    @Test
    public void tapPlaysAndTheButtonsAndSeekBarDriveThePlayer()
    {
        Audio464921 activity = host.open(TITLE);

        host.row(0).performClick();
        // After 2000 ms the time reads "0:02"; "1:00" is the total reported for the tone.
        host.play(2000);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Placeholder tone 1", host.text(R.id.track_title));
        assertEquals("1:00", host.text(R.id.time_total));
        assertEquals("0:02", host.text(R.id.time_current));

        host.click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertTrue(host.audio.isPlaying());

        // With shuffle off, next and prev move the playlist index from 0 to 1 and back.
        host.click(R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        host.click(R.id.prev);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user drag to 30000 ms sets the position exactly, and the time reads "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, host.audio.getPosition());
        assertEquals("0:30", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndStayAfterARestart()
    {
        host.open(TITLE);

        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // After the restart, both the checked menu items and the playlist's own fields must still
        // show shuffle and repeat-all.
        host.reopen();
        Menu menu = host.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audio.getPlaylist().playlistMode);
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheCurrentTrackButHasNoRefresh()
    {
        Audio464921 activity = host.open(TITLE);
        // A list built straight from the arrays cannot change, so it has no refresh item.
        assertNull(host.optionsMenu().findItem(R.id.refresh));

        // Before anything plays there is no current track to go to.
        host.choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        host.row(1).performClick();
        host.play(1000);
        host.choose(R.id.share);
        assertEquals("Listening to Placeholder tone 2", host.sharedText());

        host.choose(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoGoesThroughTheHelperFiles() throws Exception
    {
        Audio464921 activity = host.open(TITLE);

        // An asset's tags (TrackInfoListener)
        host.select(0, 6);
        // Asset tags are read in a task, so the dialog is checked only after that task is joined.
        finishTrackInfo();
        assertEquals("Placeholder tone 1", host.dialogText(R.id.title_text));
        assertEquals("Artist 1", host.dialogText(R.id.artist_text));
        assertNull(host.dialogText(R.id.shoutcast_text));

        // The host fills a managed dialog only when it creates it, so the next results are read
        // from the fields the info dialog is filled from.
        // A live stream's SHOUTcast status page (TrackMetadataListener)
        serve(3, "/7.html", "<html><body>3,1,9,100,5,128,Song of the hour</body></html>");
        // Status fields by position: 3 current listeners, 1 online, 9 peak, 100 maximum, 5 unique,
        // 128 kbps, then the song title, appended after a blank line.
        host.select(3, 6);
        finishTrackInfo();
        assertEquals("Placeholder radio\n\nSong of the hour", activity.trackInfoTitle);
        assertTrue(activity.trackInfoShoutcast.startsWith("Stream is online\nCurrent listeners: 3 (5 unique)"));
        // A live stream has no artist tag, so the field holds an empty string, not null.
        assertEquals("", activity.trackInfoArtist);

        // An asset that cannot be opened shows the track's own texts (TrackInfoFallbackTask)
        host.item(1).url = "missing.mp3";
        // No finishTrackInfo here: the fallback must have filled the fields and shown the dialog
        // by the time the selection returns, with no lookup left running.
        host.select(1, 6);
        assertEquals("Placeholder tone 2", activity.trackInfoTitle);
        assertEquals("One second at 550 Hz", activity.trackInfoDescription);
        assertNull(activity.gettingTrackInfo);
        assertTrue(activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());

        // The progress dialog with no track pending closes with a toast (TrackInfoErrorTask)
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAsksForBothPermissionsFirst()
    {
        host.mediaStore();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings starts refused, so item 1 first brings up the dialog that leads to the
        // system settings screen.
        host.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio464921 activity = host.open(TITLE);

        host.select(0, 1);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        // Allowed before the result is delivered, so the screen's recheck passes and it asks for
        // storage next.
        host.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 is passed directly; the grant then lets the ringtone be set for real,
        // which leaves a default ringtone address.
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Permissions are already held, so row 1 goes straight to the notification sound (item 2)
        // and row 0 to the alarm (item 3).
        host.select(1, 2);
        host.select(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareTrackSendsItsTitleAndWebAddress()
    {
        host.open(TITLE);

        host.select(2, 4);
        // The text ends with the row's address as given in the arrays, since this test serves
        // nothing.
        assertEquals("Listening to Placeholder download http://127.0.0.1:8000/tone3.mp3", host.sharedText());
    }

    @Test
    public void playbackGroupsPlayPauseResumeRestartAndStopARow()
    {
        host.open(TITLE);

        host.select(1, 14);
        host.play(5000);
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        host.select(1, 16);
        assertTrue(host.audio.isPaused());
        host.select(1, 15);
        assertTrue(host.audio.isPlaying());
        host.select(1, 18);
        assertEquals(0, host.audio.getPosition());
        host.select(1, 17);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void downloadGroupsGoThroughTheBoundCacheService() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.open(TITLE);
        serve(2, "/tone3.mp3", "placeholder audio");
        String url = host.item(2).url;
        host.playable(url);

        // Item 12 downloads through the bound cache service, and the file must exist at the path
        // the service reports.
        host.select(2, 12);
        host.waitFor(() -> host.cache.isCached(url));
        assertTrue(new File(host.cache.getFilePath(url)).exists());
        // The screen bound the cache service, so it did not fall back to a DOWNLOAD intent.
        assertFalse(host.wasStarted("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD"));

        // Item 19 deletes the cached copy; item 11 then plays the remote row, leaving index 2
        // current.
        host.select(2, 19);
        host.waitFor(() -> !host.cache.isCached(url));

        host.select(2, 11);
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(2, host.audio.getPlaylist().getCurrentIndex());

        CountDownLatch release = new CountDownLatch(1);
        // Held until released, then replies 200 with length 0, which the JDK server sends as a
        // chunked body with no bytes before the exchange closes.
        String slow = host.serve("/slow.mp3", exchange -> {
            try
            {
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        host.item(2).url = slow;
        // Download and cancel at once while the server is held; releasing it afterwards must still
        // leave the item CANCELLED.
        host.select(2, 12);
        host.select(2, 13);
        release.countDown();
        host.waitFor(() -> host.cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        // Pausing and stopping the screen is expected to release its service bindings, at least
        // two of them.
        host.controller().pause().stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() >= 2);
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheStatusText() throws Exception
    {
        host.open(TITLE);
        host.row(0).performClick();
        host.play(1000);
        // Row 0 keeps playing while the info dialog shows row 1, and after recreation both must be
        // as they were.
        host.select(1, 6);
        finishTrackInfo();

        Audio464921 activity = host.recreate();
        assertTrue(activity.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Placeholder tone 2", host.dialogText(R.id.title_text));
        assertEquals("Placeholder tone 1", host.text(R.id.track_title));
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Audio464921 activity = host.open(TITLE);

        // Up arrives as the home item; the screen is expected to start MainActivity and finish
        // itself.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
