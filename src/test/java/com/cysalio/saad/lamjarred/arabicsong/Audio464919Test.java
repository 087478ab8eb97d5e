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
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Audio464919 as the host starts it from the launcher, with its playlist manager, AudioService,
 * AudioCacheService and SetRingtoneService run for real on the intents the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464919Test
{
    private static final String MANAGER = "com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.action.";
    private static final String SAVED_LIST = "Audio464919_playlist.json";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private ActivityController<Audio464919> controller;
    private final List<String> started = new ArrayList<>();
    private final List<Intent> ringtoneRequests = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Audio464919_PlaylistManager.setCurrentPlaylist(null);

        // The host's part: the placeholder assets play for a minute each and carry tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 3; i++)
        {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio464919/track" + i + ".mp3");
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
        // Ends the screen and the services, or their receivers stay on the (app-wide) local
        // broadcast manager and AudioService's static instance stays set for the next test.
        controller.close();
        run();
        if (downloader != null)
        {
            downloader.onDestroy();
        }
        audio.onDestroy();
        cache.onDestroy();
        if (server != null)
        {
            server.stop(0);
        }
    }

    private void bind(Intent intent, android.os.IBinder binder)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Opens the launcher, taps this screen's entry and starts the screen from the intent it sends. */
    private Audio464919 open()
    {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.widget.ListView entries = (android.widget.ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < entries.getCount(); i++)
        {
            if (app.getString(R.string.Audio464919_activity_title).equals(entries.getItemAtPosition(i).toString()))
            {
                entries.performItemClick(null, i, i);
            }
        }
        controller = Robolectric.buildActivity(Audio464919.class, shadowOf(launcher).getNextStartedActivity()).setup();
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
                ringtoneRequests.add(intent);
            }
            else if (name.equals(FileDownloader.class.getName()))
            {
                if (downloader == null)
                {
                    downloader = Robolectric.buildService(FileDownloader.class).create().get();
                }
                downloader.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(Audio464919_PlaylistManager.class.getName()))
            {
                Robolectric.buildIntentService(Audio464919_PlaylistManager.class, intent).create().handleIntent();
            }
        }
    }

    /** Lets the players and timers run for the given time. */
    private void play(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        run();
    }

    /** Runs the app until the condition holds (downloads run on their own thread). */
    private void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            run();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A local web server standing in for the remote files and streams; returns its address. */
    private String serve(String path, String body, CountDownLatch hold) throws Exception
    {
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, hold != null ? 0 : bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
                out.flush();
                if (hold != null)
                {
                    hold.await(20, TimeUnit.SECONDS);
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A list saved by an earlier run, holding these tracks, which the screen then loads. */
    private void savedList(String[] urls, String[] types)
            throws Exception
    {
        String[] titles = new String[urls.length];
        for (int i = 0; i < urls.length; i++)
        {
            titles[i] = "Track " + i;
        }
        Playlist saved = new Playlist.PlaylistExpander("Audio464919/playlist_892063_245788_464919", null)
                .expand(urls, titles, titles, types).getPlaylist();
        new Playlist.PlaylistLoader(saved).save(app, SAVED_LIST);
    }

    /** Waits for the screen's track-info task, then lets its result through. */
    private void finishTrackInfo(Audio464919 activity) throws Exception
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

    private boolean shown(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        run();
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

    /** The options menu as the window builds it, prepared. */
    private MenuBuilder optionsMenu(Activity activity)
    {
        MenuBuilder menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(Activity activity, int id)
    {
        activity.onOptionsItemSelected(optionsMenu(activity).findItem(id));
        run();
    }

    /** The user's choice on the system's write-settings screen. */
    private void writeSettings(int mode)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The screen asked SetRingtoneService to set this track, an asset of its folder, as the given sound. */
    private void assertRingtoneRequest(String title, int type)
    {
        Intent request = ringtoneRequests.remove(0);
        assertEquals(title, ((AudioItem) request.getParcelableExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio464919", request.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, request.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    private String sharedText(Activity activity)
    {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void firstRunExpandsAndSavesThenLaterRunsLoadTheSavedList()
    {
        Audio464919 activity = open();

        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("Placeholder tone C", ((TextView) row(activity, 2).findViewById(R.id.title)).getText().toString());
        assertTrue(started.contains(MANAGER + "LOAD"));
        assertTrue(started.contains(MANAGER + "EXPAND"));
        assertTrue(app.getFileStreamPath(SAVED_LIST).exists());

        controller.pause().stop().destroy();
        run();
        started.clear();
        activity = open();

        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertTrue(started.contains(MANAGER + "LOAD"));
        assertFalse(started.contains(MANAGER + "EXPAND"));
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        Audio464919 activity = open();

        row(activity, 1).performClick();
        run();
        play(2000);

        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals("Placeholder tone B", audio.getCurrentItem().title);
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        assertEquals(audio.getNowPlayingText(), text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        assertEquals("0:02", text(activity, R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void pausePlayPreviousNextAndSeekDriveThePlayer()
    {
        Audio464919 activity = open();
        row(activity, 1).performClick();
        run();

        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertTrue(shown(activity, R.id.play));
        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());

        click(activity, R.id.next);
        assertEquals("Placeholder tone C", audio.getCurrentItem().title);
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Placeholder tone A", audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndStayAfterARestart()
    {
        Audio464919 activity = open();

        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        run();
        activity = open();

        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuModesShareStopGoToCurrentAndRefresh()
    {
        Audio464919 activity = open();

        choose(activity, R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Placeholder tone A"), sharedText(activity));

        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());
        choose(activity, R.id.shuffle_mode_on);
        choose(activity, R.id.repeat_mode_all);
        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());

        choose(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(activity, 0).performClick();
        run();
        choose(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

        // Refresh re-expands the list and shows progress on its item until the list is back.
        MenuBuilder menu = optionsMenu(activity);
        MenuItem refresh = menu.findItem(R.id.refresh);
        final List<String> progress = new ArrayList<>();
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
        started.clear();
        activity.onOptionsItemSelected(refresh);
        assertEquals("[shown]", progress.toString());
        run();
        assertTrue(started.contains(MANAGER + "EXPAND"));
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndKeepsThroughRotation() throws Exception
    {
        Audio464919 activity = open();
        row(activity, 0).performClick();
        run();

        select(activity, 0, 6);
        finishTrackInfo(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Placeholder tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 1", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        String status = text(activity, R.id.track_title);

        controller.recreate();
        run();
        activity = controller.get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Artist 1", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(status, text(activity, R.id.track_title));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
    {
        String stream = serve("/stream", "", null);
        serve("/7.html", "<html><body>5,1,9,100,4,128,Some Band - Some Song</body></html>", null);
        savedList(new String[]{stream}, new String[]{"LIVE_STREAM"});
        Audio464919 activity = open();

        select(activity, 0, 6);
        finishTrackInfo(activity);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Some Band - Some Song"));
        String shoutcast = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(shoutcast.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionDialogsAndShareSendsTheTrack()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio464919 activity = open();

        select(activity, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        run();
        assertRingtoneRequest("Placeholder tone B", RingtoneManager.TYPE_RINGTONE);

        // Once both permissions are held, the alarm sound is set at once.
        select(activity, 2, 3);
        assertRingtoneRequest("Placeholder tone C", RingtoneManager.TYPE_ALARM);

        select(activity, 2, 4);
        assertEquals(activity.getString(R.string.listening_to, "Placeholder tone C"), sharedText(activity));
    }

    @Test
    public void contextMenuPlaybackGroupsDriveThePlayer()
    {
        Audio464919 activity = open();
        select(activity, 1, 14);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals("Placeholder tone B", audio.getCurrentItem().title);

        select(activity, 1, 16);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        select(activity, 1, 15);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        play(5000);
        select(activity, 1, 18);
        assertEquals(0, audio.getPosition());
        select(activity, 1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void downloadGroupsGoThroughTheCacheService() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CountDownLatch hold = new CountDownLatch(1);
        final String song = serve("/song.mp3", "ID3 placeholder", null);
        final String slow = serve("/slow.mp3", "ID3", hold);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        savedList(new String[]{song, slow}, new String[]{"REMOTE_FILE", "REMOTE_FILE"});
        Audio464919 activity = open();

        // Download and play: once downloaded, the service plays the track.
        select(activity, 0, 11);
        await(() -> cache.getCacheItem(song).cached && audio.isPlaying());
        assertEquals(song, audio.getCurrentItem().url);
        final String file = cache.getFilePath(cache.getCacheItem(song).fileName);
        assertTrue(new java.io.File(file).exists());
        select(activity, 0, 19);
        await(() -> !new java.io.File(file).exists());

        select(activity, 1, 12);
        await(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        select(activity, 1, 13);
        await(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        hold.countDown();
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Audio464919 activity = open();

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
