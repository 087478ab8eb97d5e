/*
 * Drives the Audio464917 screen through a ScreenHost by opening it by title, tapping rows,
 * controls and menu items, and then checking views, toasts, dialogs, the intents it started, and
 * the state of the host's audio, cache and media store. Some tests first write a saved list
 * holding a live stream and a remote file, both pointing at a local server started per test, so
 * that opening the screen loads that list instead of expanding the asset tracks. Row positions are
 * zero-based throughout.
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
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextMenu;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio464917 as the host starts it from the launcher, with its playlist manager, AudioService,
 * AudioCacheService and SetRingtoneService run for real on the intents the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464917Test
{
    private static final String TITLE = "Songs 1";
    /**
     * Prefix of the playlist manager's action names; the tests append LOAD or EXPAND to check
     * which requests the screen started.
     */
    private static final String MANAGER = "com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.action.";
    /**
     * Name of the file in the app's private files where the expanded playlist is saved;
     * saveListWithRemoteTracks writes the same file ahead of time.
     */
    private static final String SAVED_LIST = "Audio464917_playlist.json";

    private Application app;
    private ScreenHost host;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is held statically by Audio464917_PlaylistManager, so it is cleared
        // before each test; without this, a list set by an earlier test would carry over.
        Audio464917_PlaylistManager.setCurrentPlaylist(null);
        host = new ScreenHost();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * Collects the group id of each item in a row's context menu; these are the same numbers that
     * host.select takes as its second argument.
     */
    private List<Integer> groups(int position)
    {
        ContextMenu menu = host.contextMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
        {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void firstRunExpandsAndSavesThenLaterRunsLoadTheSavedList()
    {
        host.open(TITLE);

        // Row 2 is the third track, which is why its title ends in 3.
        assertEquals(4, host.list().getAdapter().getItemCount());
        assertEquals("Placeholder tone 3", ((TextView) host.row(2).findViewById(R.id.title)).getText().toString());
        assertTrue(host.wasStarted(MANAGER + "LOAD"));
        // On a first run with no saved file, the screen asks for both LOAD and EXPAND, and the
        // expanded list ends up written to SAVED_LIST.
        assertTrue(host.wasStarted(MANAGER + "EXPAND"));
        File saved = app.getFileStreamPath(SAVED_LIST);
        assertTrue(saved.exists());

        host.reopen();

        assertEquals(4, host.list().getAdapter().getItemCount());
        assertTrue(host.wasStarted(MANAGER + "LOAD"));
        // Once SAVED_LIST exists, reopening only loads it and no EXPAND request is made.
        assertFalse(host.wasStarted(MANAGER + "EXPAND"));
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        Audio464917 activity = host.open(TITLE);

        host.row(1).performClick();
        host.play(3000);

        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Placeholder tone 2", host.text(R.id.track_title));
        // The total comes from TimeFormatter: 60000 ms gives 60 s, shown as "1:00". The current
        // label reads "0:02" after 3000 ms of play, so it holds a position between 2000 and 2999
        // ms.
        assertEquals("1:00", host.text(R.id.time_total));
        assertEquals("0:02", host.text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        // The row of the playing track is marked, in the playing colour.
        assertEquals(app.getColor(R.color.playlist_row_playing), ((ColorDrawable) host.row(1).getBackground()).getColor());
        assertFalse(host.row(0).isActivated());
    }

    @Test
    public void controlsPausePlayStepAndSeek()
    {
        Audio464917 activity = host.open(TITLE);
        host.row(1).performClick();
        host.play(1000);

        activity.findViewById(R.id.pause).performClick();
        host.play(100);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused the time blinks.
        int shown = activity.findViewById(R.id.time_current).getVisibility();
        // Visibility is sampled before and after 500 ms of paused time, and the two samples must
        // differ.
        host.play(500);
        assertTrue(shown != activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.play(100);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.next).performClick();
        host.play(100);
        assertEquals("Placeholder tone 3", host.text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        // Two steps back from track 3 pass through track 2 and land on track 1.
        activity.findViewById(R.id.prev).performClick();
        host.play(100);
        assertEquals("Placeholder tone 1", host.text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The seek is reported as coming from the user (last argument true) at 30000 ms, which
        // formats as 30 s, or "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.play(100);
        assertEquals("0:30", host.text(R.id.time_current));
        assertTrue(host.audio.getPosition() >= 30000);
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndStayAfterARestart()
    {
        Audio464917 activity = host.open(TITLE);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        activity = host.reopen();
        Menu menu = host.optionsMenu();
        // The modes chosen before the restart show as checked menu items afterwards, so they
        // outlive the recreated screen.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuModesShareGoToStopAndRefresh()
    {
        Audio464917 activity = host.open(TITLE);
        host.row(0).performClick();
        host.play(1000);

        Menu menu = host.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        host.choose(R.id.repeat_mode_single);
        host.choose(R.id.shuffle_mode_on);
        menu = host.optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        host.choose(R.id.share);
        assertEquals("Listening to Placeholder tone 1", host.sharedText());

        host.choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        host.choose(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // The record of started intents is cleared so that the EXPAND check below can only be met
        // by the refresh.
        host.started.clear();
        MenuItem refresh = menu.findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the refresh runs and is collapsed
        // once host.run() lets it finish.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertTrue(host.wasStarted(MANAGER + "EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, host.list().getAdapter().getItemCount());
    }

    /** A status page at every path of the local server, standing in for a live stream and a downloadable file. */
    private String startServer() throws Exception
    {
        // The same body is returned for the live stream and for song.mp3, which is why the alarm
        // copy in the ringtone test holds this text.
        return host.serve("/", "<html><body>3,1,7,100,2,128,Live song</body></html>");
    }

    /** A saved list from an earlier run that also holds a live stream and a downloadable file. */
    private void saveListWithRemoteTracks(String base) throws Exception
    {
        // The four parallel arrays give rows 0 to 3 as an asset, a live stream, a remote file and
        // another asset, and the tests reach the remote tracks by positions 1 and 2.
        Playlist saved = new Playlist.PlaylistExpander("Audio464917/playlist_892063_245788_464917", "Audio464917")
                .expand(new String[]{"track1.mp3", base + "stream", base + "song.mp3", "track2.mp3"},
                        new String[]{"Placeholder tone 1", "Live radio", "Remote song", "Placeholder tone 2"},
                        new String[]{"", "", "", ""},
                        new String[]{"ASSET", "LIVE_STREAM", "REMOTE_FILE", "ASSET"})
                .getPlaylist();
        // Saved under SAVED_LIST, so that opening the screen loads this list instead of expanding
        // the assets.
        new Playlist.PlaylistLoader(saved).save(app, SAVED_LIST);
    }

    /** Waits for the screen's track info fetch and delivers its result. */
    private Dialog trackInfo(int position) throws Exception
    {
        // Action 6 on the row opens the track info.
        host.select(position, 6);
        MetadataTask task = host.<Audio464917>screen().metadataLoadTask;
        // The fetch runs off the main thread, so the test blocks on it for up to 10 seconds. When
        // no task was started, only the looper is idled.
        if (task != null)
        {
            ((android.os.AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
        }
        // Idling the main looper runs the task's result delivery, which lets the dialog show.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception
    {
        host.open(TITLE);

        Dialog dialog = trackInfo(0);

        assertTrue(dialog.isShowing());
        assertEquals("Placeholder tone 1", host.dialogText(R.id.title_text));
        assertEquals("Artist 1", host.dialogText(R.id.artist_text));
        // An asset track has no stream status, so the status heading stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndSurvivesRotation() throws Exception
    {
        saveListWithRemoteTracks(startServer());
        host.open(TITLE);
        assertEquals(4, host.list().getAdapter().getItemCount());
        host.row(0).performClick();
        host.play(1000);

        trackInfo(1);
        String status = host.dialogText(R.id.shoutcast_text);
        // The status text and title are checked against values from the body served by
        // startServer.
        assertTrue(status, status.contains("Current listeners: 3 (2 unique)"));
        assertTrue(status.contains("Bitrate: 128 kbps"));
        assertTrue(host.dialogText(R.id.title_text).endsWith("Live song"));

        Audio464917 rotated = host.recreate();
        assertTrue(rotated.trackInfoShowing);
        // After a recreate, the dialog's visibility and its status text are restored from the old
        // screen.
        assertEquals(status, rotated.trackInfoShoutcast);
        assertEquals("Placeholder tone 1", host.text(R.id.track_title));

        // Rotated while an asset's lookup runs, the screen reloads its list and shows the track's own info.
        rotated = host.recreateDuringTrackInfo(0);
        assertTrue(rotated.trackInfoShowing);
        assertEquals("Placeholder tone 1", host.dialogText(R.id.title_text));
    }

    @Test
    public void setAsRingtoneGoesThroughTheSettingsAndPermissionDialogs() throws Exception
    {
        ScreenHost.MediaStoreStandIn mediaStore = host.mediaStore();
        // Mounted storage lets the service reach the shared sound directories. The rationale flag
        // makes the screen show an explanation dialog before it asks for the storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Write-settings access starts out not granted, so setting a ringtone first goes through
        // the system settings screen.
        host.writeSettings(AppOpsManager.MODE_DEFAULT);
        saveListWithRemoteTracks(startServer());
        Audio464917 activity = host.open(TITLE);

        // Action 1 on the first asset row. The first dialog's positive button sends the user to
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        host.select(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Returning RESULT_OK after granting WRITE_SETTINGS moves the flow on to the
        // storage-permission explanation dialog.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered with the request code the screen used, after which host.run()
        // lets SetRingtoneService copy and register the track.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        host.run();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.mp3");
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio464917/track1.mp3"))
        {
            // The copy in the ringtones directory matches the asset byte count, and it is named
            // after the last part of the track's URL.
            assertEquals(asset.getLength(), copy.length());
        }
        assertEquals(copy.getAbsolutePath(), mediaStore.entries.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, mediaStore.entries.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The ringtone entry is the first one inserted into the media store, so the default
        // ringtone URI ends in id 1.
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));

        // A remote track that is not downloaded is read from its web address.
        host.select(2, 3);
        host.run();
        // Action 3 gives the alarm type, so the copy goes to the alarms directory under the URL's
        // last part, song.mp3. It holds the served body byte for byte and is the second media
        // store entry.
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "song.mp3");
        assertEquals("<html><body>3,1,7,100,2,128,Live song</body></html>", new String(Files.readAllBytes(alarm.toPath()), "UTF-8"));
        assertEquals(alarm.getAbsolutePath(), mediaStore.entries.get(1).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, mediaStore.entries.get(1).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void shareSendsTheTrack()
    {
        host.open(TITLE);

        host.select(2, 4);

        assertEquals("Listening to Placeholder tone 3", host.sharedText());
    }

    @Test
    public void contextMenuOffersThePlaybackAndDownloadItemsThatApply() throws Exception
    {
        String base = startServer();
        saveListWithRemoteTracks(base);
        host.open(TITLE);

        // Action 14 on the last asset row starts playing it.
        host.select(3, 14);
        host.play(1000);
        assertTrue(host.audio.isPlaying());
        List<Integer> current = groups(3);
        assertTrue(current.containsAll(Arrays.asList(16, 17, 18)));
        // The playing row offers actions 16, 17 and 18 but not 14, 15 or 11, while the remote row
        // offers 14, 11, 12, 13 and 19 but not 16.
        assertFalse(current.contains(14) || current.contains(15) || current.contains(11));
        List<Integer> remote = groups(2);
        assertTrue(remote.containsAll(Arrays.asList(14, 11, 12, 13, 19)));
        assertFalse(remote.contains(16));

        host.select(3, 16);
        assertTrue(host.audio.isPaused());
        // Once playback is paused by action 16, action 15 appears on that row and resumes
        // playback.
        assertTrue(groups(3).contains(15));
        host.select(3, 15);
        host.play(2000);
        assertTrue(host.audio.isPlaying());
        host.select(3, 18);
        // After two seconds of play, action 18 puts the position back under one second, and action
        // 17 then stops playback.
        assertTrue(host.audio.getPosition() < 1000);
        host.select(3, 17);
        assertTrue(host.audio.isStopped());

        // Storage is mounted before the download request, so that action 12 can start
        // FileDownloader.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.select(2, 12);
        assertTrue(host.wasStarted(FileDownloader.class.getName()));
        // The test waits until the cache reports the remote file as DOWNLOADED.
        host.waitFor(() -> host.cache.getCacheItem(base + "song.mp3").state == CacheItem.CacheState.DOWNLOADED);
        // The screen asked its bound cache service, not the fall-back intent.
        assertFalse(host.wasStarted("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD"));
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Audio464917 activity = host.open(TITLE);

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // The home item starts MainActivity and finishes the screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
