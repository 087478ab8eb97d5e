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
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio464917 as the host starts it from the launcher, with its playlist manager, AudioService,
 * AudioCacheService and SetRingtoneService run for real on the intents the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464917Test
{
    private static final String MANAGER = "com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.action.";
    private static final String SAVED_LIST = "Audio464917_playlist.json";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio464917> controller;
    private final List<String> started = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Audio464917_PlaylistManager.setCurrentPlaylist(null);

        // The host's part: the placeholder assets play for a minute each and carry tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 4; i++)
        {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio464917/track" + i + ".mp3");
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
        }

        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.START", null, app, AudioService.class), audio.onBind(null));
        bind(new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    private void bind(Intent intent, android.os.IBinder binder)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Starts the screen from the launcher's intent and runs the services it starts until all is quiet. */
    private Audio464917 open()
    {
        Intent launch = new Intent(app, Audio464917.class);
        controller = Robolectric.buildActivity(Audio464917.class, launch).setup();
        run();
        return controller.get();
    }

    /** Runs every service the app started (the host's part) and the main looper until nothing is left. */
    private void run()
    {
        for (int round = 0; round < 50; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
            {
                return;
            }

            started.add(intent.getAction());
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
            {
                audio.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(AudioCacheService.class.getName()))
            {
                cache.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(SetRingtoneService.class.getName()))
            {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            else
            {
                Robolectric.buildIntentService(Audio464917_PlaylistManager.class, intent).create().handleIntent();
            }
        }
    }

    /** Lets the players and timers run for the given time. */
    private void play(long millis)
    {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        run();
    }

    private RecyclerView list(Activity activity)
    {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(Activity activity, int position)
    {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The context menu a long press on a row opens, built as the window builds it. */
    private ContextMenu contextMenu(Activity activity, int position)
    {
        View row = row(activity, position);
        assertTrue(row.isLongClickable());
        ContextMenu menu = new ContextMenuBuilder(activity);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        return menu;
    }

    /** Selects the item of the given group in a row's context menu. */
    private void select(Activity activity, int position, int group)
    {
        ContextMenu menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group)
            {
                activity.onContextItemSelected(item);
                run();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private List<Integer> groups(ContextMenu menu)
    {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
        {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void firstRunExpandsAndSavesThenLaterRunsLoadTheSavedList() throws Exception
    {
        Audio464917 activity = open();

        assertEquals(4, list(activity).getAdapter().getItemCount());
        assertEquals("Placeholder tone 3", ((TextView) row(activity, 2).findViewById(R.id.title)).getText().toString());
        assertTrue(started.contains(MANAGER + "LOAD"));
        assertTrue(started.contains(MANAGER + "EXPAND"));
        File saved = app.getFileStreamPath(SAVED_LIST);
        assertTrue(saved.exists());

        controller.pause().stop().destroy();
        run();
        started.clear();
        activity = open();

        assertEquals(4, list(activity).getAdapter().getItemCount());
        assertTrue(started.contains(MANAGER + "LOAD"));
        assertFalse(started.contains(MANAGER + "EXPAND"));
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        Audio464917 activity = open();

        row(activity, 1).performClick();
        play(3000);

        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Placeholder tone 2", text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        assertEquals("0:02", text(activity, R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void controlsPausePlayStepAndSeek()
    {
        Audio464917 activity = open();
        row(activity, 1).performClick();
        play(1000);

        activity.findViewById(R.id.pause).performClick();
        play(100);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused the time blinks.
        int shown = activity.findViewById(R.id.time_current).getVisibility();
        play(500);
        assertTrue(shown != activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.play).performClick();
        play(100);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.next).performClick();
        play(100);
        assertEquals("Placeholder tone 3", text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        play(100);
        assertEquals("Placeholder tone 1", text(activity, R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        play(100);
        assertEquals("0:30", text(activity, R.id.time_current));
        assertTrue(audio.getPosition() >= 30000);
    }

    /** The options menu as the action bar holds it, prepared as before it is shown. */
    private Menu optionsMenu(Activity activity)
    {
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        Menu menu = (Menu) ReflectionHelpers.getField(panel, "menu");
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndStayAfterARestart()
    {
        Audio464917 activity = open();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        activity = open();
        Menu menu = optionsMenu(activity);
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
        Audio464917 activity = open();
        row(activity, 0).performClick();
        play(1000);

        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Placeholder tone 1", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        run();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        started.clear();
        MenuItem refresh = menu.findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertTrue(started.contains(MANAGER + "EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list(activity).getAdapter().getItemCount());
    }
}
