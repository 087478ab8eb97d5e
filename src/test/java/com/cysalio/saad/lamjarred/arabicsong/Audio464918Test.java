package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio464918 as the host starts it from the launcher, with AudioService, AudioCacheService and
 * SetRingtoneService run for real on the intents the screen sends. Its list is built straight
 * from its arrays; a list with a live stream reaches it the way a loaded list does.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464918Test
{
    private static final String LIST_ID = "Audio464918/playlist_892063_245788_464918";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio464918> controller;
    private final List<String> started = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();

        // The host's part: the placeholder tones play for a minute each and carry tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 3; i++)
        {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio464918/tone" + i + ".ogg");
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

    /** Opens the screen as the launcher does and runs the services it starts until all is quiet. */
    private Audio464918 open()
    {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.widget.ListView screens = (android.widget.ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getCount(); i++)
        {
            if (app.getString(R.string.Audio464918_activity_title).equals(screens.getItemAtPosition(i).toString()))
            {
                screens.performItemClick(null, i, i);
            }
        }
        controller = Robolectric.buildActivity(Audio464918.class, shadowOf(launcher).getNextStartedActivity()).setup();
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
                Robolectric.buildIntentService(Audio464918_PlaylistManager.class, intent).create().handleIntent();
            }
        }
    }

    /** Waits for the screen's track-info task, then runs the main looper. */
    private void fetch(Audio464918 activity) throws Exception
    {
        if (activity.metadataTask != null)
        {
            ((AsyncTask<?, ?, ?>) activity.metadataTask).get(10, TimeUnit.SECONDS);
        }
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

    private String dialogText(int id)
    {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Selects the item of the given group in the context menu a long press on a row opens. */
    private void select(Activity activity, int position, int group)
    {
        View row = row(activity, position);
        ContextMenu menu = new ContextMenuBuilder(activity);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                activity.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** The options menu as the action bar builds and prepares it. */
    private Menu optionsMenu(Activity activity)
    {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(Activity activity, Menu menu, int id)
    {
        activity.onOptionsItemSelected(menu.findItem(id));
        run();
    }

    @Test
    public void listIsBuiltStraightFromTheArrays()
    {
        Audio464918 activity = open();

        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("Placeholder tone C", ((TextView) row(activity, 2).findViewById(R.id.title)).getText().toString());
        assertEquals("One second at 494 Hz", ((TextView) row(activity, 2).findViewById(R.id.description)).getText().toString());
        // Nothing to expand: no manager is asked, and no refresh is offered.
        assertFalse(started.contains("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.action.LOAD"));
        assertNull(optionsMenu(activity).findItem(R.id.refresh));
    }
}
