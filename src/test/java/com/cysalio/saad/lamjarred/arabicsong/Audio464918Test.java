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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
 * Audio464918 as the host starts it from the launcher, with AudioService, AudioCacheService and its
 * playlist manager run for real on the intents the screen sends. Its list is built straight from
 * its arrays; lists with a live stream or web files reach it the way a loaded list does.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464918Test
{
    private static final String LIST_ID = "Audio464918/playlist_892063_245788_464918";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio464918> controller;
    private final List<Intent> started = new ArrayList<>();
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
        // Ends what the test started, so nothing reaches the next test through the app-wide
        // LocalBroadcastManager or AudioService's static instance.
        if (controller != null)
        {
            controller.close();
            run();
        }
        audio.onDestroy();
        cache.onDestroy();
        if (server != null)
        {
            server.stop(0);
        }
    }

    private void bind(Intent intent, IBinder binder)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Opens the screen as the launcher does and runs the services it starts until all is quiet. */
    private Audio464918 open()
    {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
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

    /** Runs the services the app started (the host's part; downloads are only noted) and the main looper until nothing is left. */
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

            String name = intent.getComponent().getClassName();
            started.add(intent);
            if (name.equals(AudioService.class.getName()))
            {
                audio.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(AudioCacheService.class.getName()))
            {
                cache.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(Audio464918_PlaylistManager.class.getName()))
            {
                Robolectric.buildIntentService(Audio464918_PlaylistManager.class, intent).create().handleIntent();
            }
        }
    }

    /** Hands the screen a list the way its playlist manager does after loading one. */
    private void load(Playlist loaded)
    {
        Audio464918_PlaylistManager.setCurrentPlaylist(loaded);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        run();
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
        for (Intent intent : started)
        {
            assertFalse(intent.getComponent().getClassName().equals(Audio464918_PlaylistManager.class.getName()));
        }
        assertNull(optionsMenu(activity).findItem(R.id.refresh));
    }

    @Test
    public void tapPlaysAndTheControlsFollowTheService()
    {
        Audio464918 activity = open();
        row(activity, 1).performClick();
        run();

        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(audio.getNowPlayingText(), text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals("0:02", text(activity, R.id.time_current));

        // Paused, the time blinks; playing again, it stays.
        activity.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        activity.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.next).performClick();
        run();
        assertEquals("Placeholder tone C", audio.getCurrentItem().title);
        activity.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Placeholder tone B", audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndStayAfterARestart()
    {
        Audio464918 activity = open();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        activity = open();

        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuSetsModesSharesStopsAndFindsNoCurrentTrack()
    {
        Audio464918 activity = open();
        row(activity, 0).performClick();
        run();
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        choose(activity, menu, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_single).isChecked());

        choose(activity, menu, R.id.share);
        assertEquals(app.getString(R.string.listening_to, audio.getNowPlayingText()),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        choose(activity, menu, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        choose(activity, menu, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(activity, R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndKeepsItsDialogAndStatusOnRotation() throws Exception
    {
        Audio464918 activity = open();
        row(activity, 0).performClick();
        run();
        select(activity, 1, 6);
        fetch(activity);

        assertEquals("Placeholder tone B", dialogText(R.id.title_text));
        assertEquals("Artist 2", dialogText(R.id.artist_text));
        String status = text(activity, R.id.track_title);

        controller.recreate();
        run();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Artist 2", dialogText(R.id.artist_text));
        assertEquals(status, text(controller.get(), R.id.track_title));
    }

    @Test
    public void aLoadedListKeepsThePlayingTrackAndShowsALiveStreamsStatus() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,9,100,4,128,Live song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        Audio464918 activity = open();
        row(activity, 1).performClick();
        run();

        // A new copy of this list (same id) arrives, as from the playlist manager.
        Playlist loaded = new Playlist(LIST_ID, "", Arrays.asList(
                new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Live radio", "On air",
                        AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("tone2.ogg", "Placeholder tone B", "", AudioItem.TrackType.ASSET),
                new AudioItem("missing.ogg", "Missing tone", "Not among the assets", AudioItem.TrackType.ASSET)));
        load(loaded);

        assertSame(loaded, audio.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(row(activity, 1).isActivated());

        select(activity, 0, 6);
        fetch(activity);
        assertEquals("Live radio" + System.getProperty("line.separator") + System.getProperty("line.separator") + "Live song",
                dialogText(R.id.title_text));
        String shoutcast = dialogText(R.id.shoutcast_text);
        assertTrue(shoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_current_listeners, 5, 4)));
        assertTrue(shoutcast.endsWith(app.getString(R.string.metadata_bitrate, 128)));

        // An asset that cannot be opened still shows the item's title and description.
        // (Robolectric prepares a managed dialog only when it creates it, so the fields are read.)
        select(activity, 2, 6);
        fetch(activity);
        assertEquals("Missing tone", activity.trackInfoTitle);
        assertEquals("Not among the assets", activity.trackInfoDescription);
        assertTrue(activity.showingTrackInfo);
    }

    @Test
    public void ringtoneGoesThroughTheWriteSettingsAndPermissionDialogs()
    {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio464918 activity = open();

        select(activity, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent ringtone = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("tone1.ogg", ((AudioItem) ringtone.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).url);
        assertEquals("Audio464918", ringtone.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void contextMenuSharesATrackAndPlaysPausesStopsAndRestartsRows()
    {
        Audio464918 activity = open();
        select(activity, 2, 4);
        assertEquals(app.getString(R.string.listening_to, "Placeholder tone C"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        select(activity, 1, 14);
        assertTrue(audio.isPlaying());
        assertEquals("Placeholder tone B", audio.getCurrentItem().title);
        select(activity, 1, 16);
        assertTrue(audio.isPaused());
        select(activity, 1, 15);
        assertTrue(audio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        select(activity, 1, 18);
        assertEquals(0, audio.getPosition());
        select(activity, 1, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void downloadGroupsReachTheCacheService()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio464918 activity = open();
        String first = "http://127.0.0.1:1/first.mp3";
        String second = "http://127.0.0.1:1/second.mp3";
        load(new Playlist(LIST_ID, "", Arrays.asList(new AudioItem(first, "First", "", AudioItem.TrackType.REMOTE_FILE),
                new AudioItem(second, "Second", "", AudioItem.TrackType.REMOTE_FILE))));

        select(activity, 0, 11);
        Intent download = started.get(started.size() - 1);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", false));
        select(activity, 1, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(second).state);

        select(activity, 1, 13);
        assertEquals("com.cysalio.saad.lamjarred.arabicsong.FileDownloader.action.CANCEL", started.get(started.size() - 1).getAction());

        cache.setPlayable(first, true);
        select(activity, 0, 19);
        assertFalse(cache.isCached(first));
    }

    @Test
    public void cacheServiceIsBoundAndItsSyncRunsThenUnboundOnStop() throws Exception
    {
        cache.setStatus("tone1.ogg", CacheItem.CacheState.PLAYING);
        open();
        for (int i = 0; i < 100 && cache.getCacheItem("tone1.ogg").state == CacheItem.CacheState.PLAYING; i++)
        {
            Thread.sleep(50);
            run();
        }

        // Nothing of this list plays, so the entry left playing is stopped.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem("tone1.ogg").state);
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        controller.pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Audio464918 activity = open();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
