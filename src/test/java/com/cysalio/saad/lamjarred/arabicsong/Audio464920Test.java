package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Audio464920 opened from the launcher, with AudioService, AudioCacheService, FileDownloader,
 * SetRingtoneService and the playlist manager run for real on the intents the app sends; a
 * local server stands in for a remote file and a live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464920Test
{
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio464920> controller;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> started = new ArrayList<>();
    private HttpServer server;
    private volatile String page = "";
    private final AtomicInteger pageRequests = new AtomicInteger();
    private final CountDownLatch gate = new CountDownLatch(1);
    private volatile boolean holdDownloads;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The host's part: the placeholder assets play for a minute each and carry tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 3; i++)
        {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio464920/track" + i + ".mp3");
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            answer(exchange, page.getBytes("UTF-8"));
        });
        server.createContext("/tone.mp3", exchange -> {
            try (InputStream in = app.getAssets().open("Audio464920/track3.mp3"))
            {
                if (holdDownloads)
                {
                    gate.await(10, TimeUnit.SECONDS);
                }
                answer(exchange, in.readAllBytes());
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        });
        server.start();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/tone.mp3")), new ShadowMediaPlayer.MediaInfo(60000, 0));

        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.START", null, app, AudioService.class), audio.onBind(null));
        bind(new Intent(AudioCacheService.ACTION_START_UPDATE, null, app, AudioCacheService.class), cache.onBind(null));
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
        for (ServiceController<? extends Service> service : services.values())
        {
            service.destroy();
        }
        audio.onDestroy();
        cache.onDestroy();
        gate.countDown();
        server.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException
    {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void bind(Intent intent, android.os.IBinder binder)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Starts the launcher, taps this screen's entry and starts the screen from the intent it sends. */
    private Audio464920 open()
    {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < entries.getCount(); i++)
        {
            if ("Songs 4".equals(entries.getItemAtPosition(i).toString()))
            {
                entries.performItemClick(null, i, i);
            }
        }

        Intent screen = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(Audio464920.class, screen).setup();
        run();
        return controller.get();
    }

    /** Runs every service the app started (the host's part) and the main looper until nothing is left. */
    @SuppressWarnings("unchecked")
    private void run()
    {
        for (int round = 1; round < 100; round++)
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
                audio.onStartCommand(intent, 0, round);
            }
            else if (name.equals(AudioCacheService.class.getName()))
            {
                cache.onStartCommand(intent, 0, round);
            }
            else
            {
                try
                {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    if (IntentService.class.isAssignableFrom(type))
                    {
                        Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
                    }
                    else
                    {
                        services.computeIfAbsent(name, n -> Robolectric.buildService(type).create()).withIntent(intent).startCommand(0, round);
                    }
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Lets the players, timers and background work run until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            run();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void play(long millis)
    {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        run();
    }

    private View row(Activity activity, int position)
    {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem track(Activity activity, int position)
    {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String dialogText(int id)
    {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
    }

    /** Presses OK on the track info dialog. */
    private void close()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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

    private Menu optionsMenu(Activity activity)
    {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String sharedText(Activity activity)
    {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromTheLauncherWithTheTracksOfItsArrays()
    {
        Audio464920 activity = open();

        assertEquals("Songs 4", activity.getTitle().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Placeholder tone E", ((TextView) row(activity, 2).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(activity, R.id.track_title));
        // Without a playlist file the list is built straight from the arrays: nothing to load or refresh.
        assertFalse(started.toString().contains("Audio464920.PlaylistManager"));
        assertNull(optionsMenu(activity).findItem(R.id.refresh));
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        Audio464920 activity = open();

        row(activity, 1).performClick();
        play(3500);

        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Placeholder tone D", text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        assertEquals("0:03", text(activity, R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 3000);
    }

    @Test
    public void controlsPausePlayStepAndSeek()
    {
        Audio464920 activity = open();
        row(activity, 0).performClick();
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
        assertTrue(audio.getPosition() >= 1000);

        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        play(100);
        assertEquals("Placeholder tone E", text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        play(100);
        assertEquals("Placeholder tone D", text(activity, R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        play(100);
        assertEquals("0:30", text(activity, R.id.time_current));
        assertTrue(audio.getPosition() >= 30000);
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndStayAfterARestart()
    {
        Audio464920 activity = open();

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
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSetsModesSharesGoesToTheCurrentTrackAndStops()
    {
        Audio464920 activity = open();
        row(activity, 0).performClick();
        play(1000);

        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.repeat_mode_single));
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Placeholder tone C", sharedText(activity));

        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        run();
        assertTrue(audio.isStopped());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception
    {
        Audio464920 activity = open();

        select(activity, 1, 6);
        waitFor(() -> activity.showingTrackInfo);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Placeholder tone D", dialogText(R.id.title_text));
        assertEquals("Artist 2", dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.album_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("One second at 294 Hz", dialogText(R.id.description_text));
        assertNull(activity.metadataTask);
        assertNull(activity.pendingItem);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndSkipsAPageThatCannotBeRead() throws Exception
    {
        Audio464920 activity = open();
        AudioItem stream = track(activity, 2);
        stream.type = AudioItem.TrackType.LIVE_STREAM;
        stream.url = url("/stream");

        page = "<html><body>3,1,7,100,2,128,Band - Song</body></html>";
        select(activity, 2, 6);
        waitFor(() -> activity.showingTrackInfo);
        String nl = System.getProperty("line.separator");
        assertEquals("Placeholder tone E" + nl + nl + "Band - Song", dialogText(R.id.title_text));
        assertEquals("Stream is online" + nl + "Current listeners: 3 (2 unique)" + nl + "Peak listeners: 7" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));

        // A page without the status is remembered and not asked for again.
        page = "<html><body>Icecast</body></html>";
        for (int round = 0; round < 2; round++)
        {
            close();
            select(activity, 2, 6);
            waitFor(() -> activity.showingTrackInfo);
        }
        assertEquals(stream.url, activity.lastBadHtml);
        assertEquals(2, pageRequests.get());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTracksOwnText() throws Exception
    {
        Audio464920 activity = open();
        track(activity, 0).url = "missing.mp3";

        select(activity, 0, 6);
        waitFor(() -> activity.showingTrackInfo);

        assertEquals("Placeholder tone C", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals("One second at 262 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void progressWithoutATrackClosesWithAToast()
    {
        Audio464920 activity = open();

        activity.showDialog(3);
        run();

        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheStatusText() throws Exception
    {
        Audio464920 activity = open();
        row(activity, 0).performClick();
        play(1000);
        select(activity, 1, 6);
        waitFor(() -> activity.showingTrackInfo);

        controller.recreate();
        run();

        assertTrue(controller.get().showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Placeholder tone D", dialogText(R.id.title_text));
        assertEquals("Artist 2", dialogText(R.id.artist_text));
        assertEquals("Placeholder tone C", text(controller.get(), R.id.track_title));
    }

    /** The user's answer on the system's "modify system settings" screen. */
    private void writeSettings(int mode)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneGoesThroughTheSettingsAndPermissionDialogs()
    {
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio464920 activity = open();

        select(activity, 0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission to modify system settings is needed to set the sound.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        assertEquals("Audio464920", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals("track1.mp3", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).url);
    }

    @Test
    public void contextMenuSharesTheTrack()
    {
        Audio464920 activity = open();

        select(activity, 1, 4);

        assertEquals("Listening to Placeholder tone D", sharedText(activity));
    }

    @Test
    public void contextMenuPlaysPausesResumesRestartsAndStops()
    {
        Audio464920 activity = open();

        select(activity, 1, 14);
        play(5000);
        assertEquals("Placeholder tone D", audio.getNowPlayingText());
        select(activity, 1, 16);
        assertTrue(audio.isPaused());
        select(activity, 1, 15);
        assertTrue(audio.isPlaying());
        select(activity, 1, 18);
        assertTrue(audio.getPosition() < 1000);
        select(activity, 1, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void contextMenuDownloadsCancelsDeletesAndPlaysARemoteFile() throws Exception
    {
        Audio464920 activity = open();
        AudioItem remote = track(activity, 2);
        remote.type = AudioItem.TrackType.REMOTE_FILE;
        remote.url = url("/tone.mp3");

        holdDownloads = true;
        select(activity, 2, 12);
        select(activity, 2, 13);
        waitFor(() -> cache.getCacheItem(remote.url).state == CacheItem.CacheState.CANCELLED);
        gate.countDown();

        select(activity, 2, 12);
        waitFor(() -> cache.isCached(remote.url));
        select(activity, 2, 19);
        waitFor(() -> !cache.isCached(remote.url));

        select(activity, 2, 11);
        waitFor(() -> audio.isPlaying());
        assertEquals(remote.url, audio.getCurrentItem().url);
        assertTrue(cache.isCached(remote.url));
    }
}
