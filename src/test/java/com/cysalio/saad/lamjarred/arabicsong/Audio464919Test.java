/*
 * Drives the Audio464919 screen through ScreenHost under Robolectric, with the screen's list
 * reached through its playlist manager and saved to a file between runs. Each test opens the
 * screen by title, acts on rows, buttons or menu items and calls host.run() so the posted work
 * settles before it asserts. setUp clears the manager's static current list and makes a new host,
 * so neither carries state from test to test. The savedList() helper writes a list file
 * beforehand, so the screen loads that list instead of expanding its own. The finishTrackInfo()
 * and assertRingtoneRequest() helpers wait out the info lookup and pick out the ringtone intents.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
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
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Audio464919 as the host starts it from the launcher, with its playlist manager, AudioService,
 * AudioCacheService, FileDownloader and SetRingtoneService run for real on the intents the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464919Test
{
    /**
     * Passed to host.open, which starts the screen under this title and returns it as an
     * Audio464919.
     */
    private static final String TITLE = "Songs 3";
    /**
     * The prefix of the manager's intent actions; adding LOAD or EXPAND gives the action that
     * host.wasStarted looks for.
     */
    private static final String MANAGER = "com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.action.";
    /**
     * The file the manager saves the expanded list to; the screen loads it on later runs.
     */
    private static final String SAVED_LIST = "Audio464919_playlist.json";

    private Application app;
    private ScreenHost host;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The current list is static and outlives a test, so it is cleared here; otherwise a list
        // left by an earlier test would be shown instead of a freshly loaded one.
        Audio464919_PlaylistManager.setCurrentPlaylist(null);
        host = new ScreenHost();
    }

    @After
    public void tearDown()
    {
        // JUnit runs this after every test, even one that failed.
        host.close();
    }

    /** A list saved by an earlier run, holding these tracks, which the screen then loads. */
    private void savedList(String[] urls, String[] types)
            throws Exception
    {
        // Titles double as descriptions: two urls give "Track 0" and "Track 1" for both.
        String[] titles = new String[urls.length];
        for (int i = 0; i < urls.length; i++)
        {
            titles[i] = "Track " + i;
        }
        // It is saved under the screen's own list id, so the screen takes the file as its own
        // list; the types are the names of AudioItem.TrackType values.
        Playlist saved = new Playlist.PlaylistExpander("Audio464919/playlist_892063_245788_464919", null)
                .expand(urls, titles, titles, types).getPlaylist();
        new Playlist.PlaylistLoader(saved).save(app, SAVED_LIST);
    }

    /** Waits for the screen's track-info task, then lets its result through. */
    private void finishTrackInfo() throws Exception
    {
        // The field is null when no lookup was started, and then only the looper is run.
        MetadataTask task = host.<Audio464919>screen().metadataTask;
        // get() blocks for up to 10 seconds until the work ends, and the looper run then delivers
        // onPostExecute to the screen.
        if (task != null)
        {
            ((AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
        }
        host.run();
    }

    /** The screen asked SetRingtoneService to set this track, an asset of its folder, as the given sound. */
    private void assertRingtoneRequest(String title, int type)
    {
        // Only the first SetRingtoneService intent counts; later ones stay in the list for the
        // next call.
        Intent request = null;
        for (Intent intent : host.started)
        {
            if (request == null && intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
            {
                request = intent;
            }
        }
        // Removing it lets a second call find the next request; if none was found, request is null
        // and the test fails on it.
        host.started.remove(request);
        assertEquals(title, ((AudioItem) request.getParcelableExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio464919", request.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, request.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void firstRunExpandsAndSavesThenLaterRunsLoadTheSavedList()
    {
        // On a first run no saved file exists, so the screen loads, then expands, and then saves.
        host.open(TITLE);

        assertEquals(3, host.list().getAdapter().getItemCount());
        assertEquals("Placeholder tone C", ((TextView) host.row(2).findViewById(R.id.title)).getText().toString());
        assertTrue(host.wasStarted(MANAGER + "LOAD"));
        assertTrue(host.wasStarted(MANAGER + "EXPAND"));
        assertTrue(app.getFileStreamPath(SAVED_LIST).exists());

        // The saved file is now there, so the new run loads it and does not expand.
        host.reopen();

        assertEquals(3, host.list().getAdapter().getItemCount());
        assertTrue(host.wasStarted(MANAGER + "LOAD"));
        assertFalse(host.wasStarted(MANAGER + "EXPAND"));
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        Audio464919 activity = host.open(TITLE);

        host.row(1).performClick();
        // The click is processed while the clock plays on, so the position has reached at least
        // 2000 ms.
        host.play(2000);

        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Placeholder tone B", host.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The play button must not be visible, whether it is gone or only invisible.
        assertFalse(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(host.audio.getNowPlayingText(), host.text(R.id.track_title));
        assertEquals("1:00", host.text(R.id.time_total));
        assertEquals("0:02", host.text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void pausePlayPreviousNextAndSeekDriveThePlayer()
    {
        Audio464919 activity = host.open(TITLE);
        host.row(1).performClick();
        host.run();

        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());

        // From B, next goes to C; two steps back land on A.
        host.click(R.id.next);
        assertEquals("Placeholder tone C", host.audio.getCurrentItem().title);
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals("Placeholder tone A", host.audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true; a position of 30000 ms is
        // shown as 0:30.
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
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // The toasts after the restart show that the saved state was read back: shuffle turns off,
        // and repeat goes on from one track to all tracks and then to off.
        host.reopen();

        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuModesShareStopGoToCurrentAndRefresh()
    {
        Audio464919 activity = host.open(TITLE);

        // With nothing playing, share uses the first row's track, tone A.
        host.choose(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Placeholder tone A"), host.sharedText());

        assertTrue(host.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        host.choose(R.id.shuffle_mode_on);
        host.choose(R.id.repeat_mode_all);
        assertTrue(host.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        host.choose(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // A track is started first so that stop has something to stop.
        host.row(0).performClick();
        host.run();
        host.choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());

        // Refresh re-expands the list and shows progress on its item until the list is back.
        Menu menu = host.optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        final List<String> progress = new ArrayList<>();
        // The listener records when the refresh item's action view is expanded and collapsed,
        // which is how progress is shown on it.
        refresh.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                progress.add("shown");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                progress.add("hidden");
                return true;
            }
        });
        host.started.clear();
        // The progress appears at once, before the looper runs; the expand request and the rebuilt
        // list come after host.run().
        activity.onOptionsItemSelected(refresh);
        assertEquals("[shown]", progress.toString());
        host.run();
        assertTrue(host.wasStarted(MANAGER + "EXPAND"));
        assertEquals(3, host.list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndKeepsThroughRotation() throws Exception
    {
        host.open(TITLE);
        host.row(0).performClick();
        host.run();

        // The item numbered 6 on row 0 starts the info lookup for tone A.
        host.select(0, 6);
        finishTrackInfo();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Placeholder tone A", host.dialogText(R.id.title_text));
        assertEquals("Artist 1", host.dialogText(R.id.artist_text));
        String status = host.text(R.id.track_title);

        // Recreation keeps the dialog, the artist field and the status line.
        Audio464919 rotated = host.recreate();
        assertTrue(rotated.showingTrackInfo);
        assertEquals("Artist 1", rotated.trackInfoArtist);
        assertEquals(status, host.text(R.id.track_title));

        // Rotated while the lookup runs, the screen reloads its list and shows the track's own info.
        rotated = host.recreateDuringTrackInfo(0);
        assertTrue(rotated.showingTrackInfo);
        assertEquals("Placeholder tone A", host.dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
    {
        // The stream itself serves an empty body; the status page on the same server holds the
        // comma-separated fields that the assertions read, with 128 as the bitrate and the last
        // field as the song.
        String stream = host.serve("/stream", "");
        host.serve("/7.html", "<html><body>5,1,9,100,4,128,Some Band - Some Song</body></html>");
        // A single live-stream track is saved, so row 0 is that stream.
        savedList(new String[]{stream}, new String[]{"LIVE_STREAM"});
        host.open(TITLE);

        host.select(0, 6);
        finishTrackInfo();

        assertTrue(host.dialogText(R.id.title_text).endsWith("Some Band - Some Song"));
        String shoutcast = host.dialogText(R.id.shoutcast_text);
        assertTrue(shoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionDialogsAndShareSendsTheTrack()
    {
        // The host runs SetRingtoneService for real: it needs a MediaStore.
        host.mediaStore();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the write-settings op reported as errored, the first request goes through the
        // explanation dialog and the system settings screen.
        host.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio464919 activity = host.open(TITLE);

        host.select(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The op is allowed before the result comes back, so the screen goes on to request storage
        // access under request code 1.
        host.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0 is PackageManager.PERMISSION_GRANTED; the run lets the screen send the
        // request.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.run();
        assertRingtoneRequest("Placeholder tone B", RingtoneManager.TYPE_RINGTONE);

        // Once both permissions are held, the alarm sound is set at once.
        host.select(2, 3);
        assertRingtoneRequest("Placeholder tone C", RingtoneManager.TYPE_ALARM);

        host.select(2, 4);
        assertEquals(app.getString(R.string.listening_to, "Placeholder tone C"), host.sharedText());
    }

    @Test
    public void contextMenuPlaybackGroupsDriveThePlayer()
    {
        host.open(TITLE);
        // 14 plays row 1, 16 pauses it, 15 resumes it, 18 puts it back to position 0 and 17 stops
        // it.
        host.select(1, 14);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Placeholder tone B", host.audio.getCurrentItem().title);

        host.select(1, 16);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        host.select(1, 15);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        // The 5 seconds of play make the reset to 0 a real change.
        host.play(5000);
        host.select(1, 18);
        assertEquals(0, host.audio.getPosition());
        host.select(1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void downloadGroupsGoThroughTheCacheService() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This file is served whole at once; the slow one sends three bytes, then holds the
        // response open for up to 20 seconds.
        final String song = host.serve("/song.mp3", "ID3 placeholder");
        // A download that hangs after its first bytes until the test lets it go.
        CountDownLatch hold = new CountDownLatch(1);
        final String slow = host.serve("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write("ID3".getBytes("UTF-8"));
                out.flush();
                hold.await(20, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is set again so the server thread still sees it.
                Thread.currentThread().interrupt();
            }
        });
        // The song is marked playable before the list is saved and the screen opens.
        host.playable(song);
        savedList(new String[]{song, slow}, new String[]{"REMOTE_FILE", "REMOTE_FILE"});
        host.open(TITLE);

        // Download and play: once downloaded, the service plays the track.
        host.select(0, 11);
        // Download and playback finish on other threads, so the test polls for both.
        host.waitFor(() -> host.cache.getCacheItem(song).cached && host.audio.isPlaying());
        assertEquals(song, host.audio.getCurrentItem().url);
        // Not streaming means the service plays the downloaded file.
        assertFalse(host.audio.isStreaming());
        final File file = new File(host.cache.getFilePath(host.cache.getCacheItem(song).fileName));
        assertTrue(file.exists());
        // Item 19 deletes the cached file, and the test waits until it is gone from disk.
        host.select(0, 19);
        host.waitFor(() -> !file.exists());

        host.select(1, 12);
        // Cancelling is tried only once the download is under way, so it stops a running download
        // rather than a queued one.
        host.waitFor(() -> host.cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        host.select(1, 13);
        // FileDownloader sees a cancel only between reads: let the held read return.
        hold.countDown();
        host.waitFor(() -> host.cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Audio464919 activity = host.open(TITLE);

        // Up is sent straight through onOptionsItemSelected; it starts MainActivity and finishes
        // the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
