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
}
