/*
 * Exercises the Audio464922 screen end to end through a ScreenHost that opens, reopens, recreates
 * and closes it, while the playlist manager and the services react to the intents the screen
 * sends. Each test opens the screen on the "Songs 6" title and then acts on rows, buttons, the
 * options menu or the row menu. It checks the playlist, the player state in host.audio, the
 * visible texts and the saved playlist file. setUp clears the manager's current playlist and
 * tearDown closes the host, so no list or screen carries over from one test to the next.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Audio464922 as the host starts it from the launcher, with its playlist manager, AudioService,
 * AudioCacheService and SetRingtoneService run for real on the intents the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464922Test
{
    private static final String TITLE = "Songs 6";
    /**
     * Prefix of the action strings the playlist manager is started with; a step is checked by
     * appending its name, such as LOAD or EXPAND, and asking the host whether that action was
     * started.
     */
    private static final String MANAGER = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.action.";
    /**
     * Name of the saved playlist in the app's private files directory; getFileStreamPath resolves
     * it so tests can check that it was written, or rewrite it before a reopen.
     */
    private static final String SAVED_LIST = "Audio464922_playlist.json";

    private Application app;
    private ScreenHost host;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static state, so it is reset here; otherwise a list left by an
        // earlier test would still be current when this test's screen opens.
        Audio464922_PlaylistManager.setCurrentPlaylist(null);
        host = new ScreenHost();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void firstRunExpandsAndSavesThenLaterRunsLoadTheSavedList()
    {
        host.open(TITLE);

        // On first open both LOAD and EXPAND are started, the expanded list has three rows and is
        // written to the saved file; row 2 is the third track.
        assertEquals(3, host.list().getAdapter().getItemCount());
        assertEquals("Placeholder tone C", ((TextView) host.row(2).findViewById(R.id.title)).getText().toString());
        assertTrue(host.wasStarted(MANAGER + "LOAD"));
        assertTrue(host.wasStarted(MANAGER + "EXPAND"));
        assertTrue(app.getFileStreamPath(SAVED_LIST).exists());

        // With the saved file now present, the reopen starts LOAD but no EXPAND and still shows
        // the same three rows.
        host.reopen();

        assertEquals(3, host.list().getAdapter().getItemCount());
        assertTrue(host.wasStarted(MANAGER + "LOAD"));
        assertFalse(host.wasStarted(MANAGER + "EXPAND"));
    }

    @Test
    public void tapPlaysTheTrackAndPauseAndPlayToggleIt()
    {
        Audio464922 activity = host.open(TITLE);
        host.row(0).performClick();
        host.play(2000);

        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(host.audio.getNowPlayingText(), host.text(R.id.track_title));
        assertEquals("1:00", host.text(R.id.time_total));
        // A progress above zero shows that the seek bar follows the playing track.
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 0);

        // Pause and play swap which of the two buttons is visible, so each click goes to the one
        // that is showing.
        host.click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack()
    {
        host.open(TITLE);
        host.row(0).performClick();
        host.run();

        // The row click started track A, so next moves to B and previous returns to A.
        host.click(R.id.next);
        assertEquals("Placeholder tone B", host.audio.getCurrentItem().title);
        host.click(R.id.prev);
        assertEquals("Placeholder tone A", host.audio.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        Audio464922 activity = host.open(TITLE);
        host.row(0).performClick();
        host.play(1000);

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would call it;
        // 30000 ms becomes the player position after host.run and is shown as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();

        assertEquals(30000, host.audio.getPosition());
        assertEquals("0:30", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndStayAfterARestart()
    {
        host.open(TITLE);
        // Shuffle toggles on and off, while repeat goes from off to the current song, then to all
        // songs, each change announced by a toast.
        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // The reopened screen starts from the modes chosen before, so shuffle now turns off and
        // repeat moves on from all songs to off.
        host.reopen();

        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuShowsTheModesSharesStopsAndHasNoCurrentTrack()
    {
        host.open(TITLE);
        // The submenu choices set the modes, and the options menu built afterwards must show them
        // as checked.
        host.choose(R.id.shuffle_mode_on);
        host.choose(R.id.repeat_mode_single);
        Menu menu = host.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());

        host.row(1).performClick();
        host.run();
        // Sharing uses the now-playing text of the track started from row 1.
        host.choose(R.id.share);
        assertEquals(app.getString(R.string.listening_to, host.audio.getNowPlayingText()), host.sharedText());

        host.choose(R.id.stop);
        assertTrue(host.audio.isStopped());

        // After stop there is no current track, so going to it only shows a toast.
        host.choose(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReExpandsWithProgressOnTheItem()
    {
        Audio464922 activity = host.open(TITLE);
        MenuItem refresh = host.optionsMenu().findItem(R.id.refresh);
        // The first open already started EXPAND, so the record is cleared to show that the refresh
        // starts it again.
        host.started.clear();

        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded as a progress sign until the expansion
        // finishes in host.run.
        assertTrue(refresh.isActionViewExpanded());
        host.run();

        assertTrue(host.wasStarted(MANAGER + "EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, host.list().getAdapter().getItemCount());
    }

    @Test
    public void setAsNotificationSoundGoesThroughTheWriteSettingsAndStorageDialogs()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write-settings access refused, the row-menu choice first asks for that access in a
        // dialog.
        host.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio464922 activity = host.open(TITLE);

        host.select(0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the settings result comes back, so the screen goes on to
        // request storage permission.
        host.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED; after it the screen starts
        // SetRingtoneService with the tone type, the folder and the track.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});

        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio464922", set.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("Placeholder tone A", ((AudioItem) set.getParcelableExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void shareSendsTheTrack()
    {
        host.open(TITLE);
        host.select(1, 4);

        // The shared text carries the title of row 1's track.
        assertEquals(app.getString(R.string.listening_to, "Placeholder tone B"), host.sharedText());
    }

    @Test
    public void rowMenuPausesResumesRestartsPlaysAndStops()
    {
        host.open(TITLE);
        host.row(0).performClick();
        host.play(2000);

        host.select(0, 16);
        assertTrue(host.audio.isPaused());
        host.select(0, 15);
        assertTrue(host.audio.isPlaying());
        host.select(0, 18);
        assertTrue(host.audio.getPosition() < 1000);
        host.select(1, 14);
        assertEquals("Placeholder tone B", host.audio.getCurrentItem().title);
        host.select(1, 17);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheStatusText() throws Exception
    {
        Audio464922 activity = host.open(TITLE);
        host.row(0).performClick();
        host.run();
        String title = host.text(R.id.track_title);
        host.select(0, 6);
        // The info flag is polled because it is set only once the track lookup finishes.
        host.waitFor(() -> activity.showingTrackInfo);

        // After a recreate the dialog is shown again with the same artist, and the status text
        // keeps the title read before the rotation.
        Audio464922 rotated = host.recreate();

        assertTrue(rotated.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Artist 1", host.dialogText(R.id.artist_text));
        assertEquals(title, host.text(R.id.track_title));

        // Rotated while the lookup runs, the screen reloads its list and shows the track's own info.
        rotated = host.recreateDuringTrackInfo(0);
        assertTrue(rotated.showingTrackInfo);
        assertEquals("Placeholder tone A", host.dialogText(R.id.title_text));
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Audio464922 activity = host.open(TITLE);
        // Home starts MainActivity and finishes this screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndTheStatusOfALiveStream() throws Exception
    {
        // serve returns the page's URL on a local server; the title and listener checks at the end
        // of this test rest on this body, whose last field is Live song and which holds the 3 and
        // 2 the listener line is checked for.
        String page = host.serve("/7.html", "<html><body>3,1,7,100,2,128,Live song</body></html>");
        Audio464922 activity = host.open(TITLE);

        host.select(0, 6);
        host.waitFor(() -> activity.showingTrackInfo);
        assertEquals("Artist 1", host.dialogText(R.id.artist_text));

        // The saved list gets a live stream served here in place of its second track.
        host.controller().close();
        // Pending work is run so the saved list is on disk before it is read and rewritten.
        host.run();
        File saved = app.getFileStreamPath(SAVED_LIST);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        JSONObject item = json.getJSONArray("items").getJSONObject(1);
        // The stream URL is on the same server as the page, with /7.html replaced by /stream.
        item.put("url", page.replace("/7.html", "/stream"));
        item.put("type", "LIVE_STREAM");
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio464922 reopened = host.open(TITLE);

        host.select(1, 6);
        host.waitFor(() -> reopened.showingTrackInfo);
        assertTrue(host.dialogText(R.id.title_text).endsWith("Live song"));
        String shoutcast = host.dialogText(R.id.shoutcast_text);
        assertTrue(shoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_current_listeners, 3, 2)));
    }
}
