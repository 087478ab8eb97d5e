package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio464921 opened from the launcher, with AudioService, AudioCacheService and
 * SetRingtoneService run for real on the intents the screen sends. Its list is built straight
 * from its track arrays: two asset tones, a remote file and a live stream (local addresses).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464921Test
{
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio464921> controller;
    private final List<String> started = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();

        // The host's part: the placeholder tones play for a minute each and carry tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 2; i++)
        {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio464921/tone" + i + ".mp3");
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

    /** Taps "Songs 5" in the launcher and starts the screen from the intent the launcher sends. */
    private Audio464921 open()
    {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getCount(); i++)
        {
            if ("Songs 5".equals(screens.getItemAtPosition(i).toString()))
            {
                screens.performItemClick(null, i, i);
            }
        }
        controller = Robolectric.buildActivity(Audio464921.class, shadowOf(launcher).getNextStartedActivity()).setup();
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
                Robolectric.buildIntentService(Audio464921_PlaylistManager.class, intent).create().handleIntent();
            }
        }
    }

    /** Lets the players and timers run for the given time. */
    private void play(long millis)
    {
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

    private void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        run();
    }

    /** Selects the item of the given group in the context menu a long press on the row opens. */
    private void select(Activity activity, int position, int group)
    {
        View row = row(activity, position);
        ContextMenu menu = new ContextMenuBuilder(activity);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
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

    @Test
    public void launcherOpensTheListBuiltStraightFromTheArrays()
    {
        Audio464921 activity = open();

        assertEquals(4, list(activity).getAdapter().getItemCount());
        assertEquals("Placeholder radio", ((TextView) row(activity, 3).findViewById(R.id.title)).getText().toString());
        assertEquals("Songs 5", activity.getTitle().toString());
        // No playlist file among the arrays: the playlist manager is never asked.
        for (String action : started)
        {
            assertFalse(action, String.valueOf(action).contains("PlaylistManager"));
        }
    }

    @Test
    public void tapPlaysAndTheButtonsAndSeekBarDriveThePlayer()
    {
        Audio464921 activity = open();

        row(activity, 0).performClick();
        run();
        play(2000);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Placeholder tone 1", text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        assertEquals("0:02", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertTrue(audio.isPlaying());

        click(activity, R.id.next);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(activity, R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(activity, R.id.time_current));
    }
}
