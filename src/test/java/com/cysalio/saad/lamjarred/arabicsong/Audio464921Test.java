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
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
    private FileDownloader downloader;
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
        // Ends what the test started, so nothing reaches the next test through the app-wide
        // LocalBroadcastManager or AudioService's static instance.
        if (controller != null)
        {
            controller.close();
            run();
        }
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
            else if (name.equals(FileDownloader.class.getName()))
            {
                if (downloader == null)
                {
                    downloader = Robolectric.buildService(FileDownloader.class).create().get();
                }
                downloader.onStartCommand(intent, 0, 1);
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

    private Menu optionsMenu(Activity activity)
    {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Points a row's track at a path of the test's local web server. */
    private void serve(Activity activity, int position, String path, String body) throws Exception
    {
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        byte[] bytes = body.getBytes("UTF-8");
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        ((PlaylistAdapter) list(activity).getAdapter()).getItem(position).url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the app until the condition holds, while downloads go on in the background. */
    private void waitFor(BooleanSupplier condition) throws Exception
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            run();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the screen's track info task, if still running, and shows what it delivers. */
    private void finishTrackInfo(Audio464921 activity) throws Exception
    {
        MetadataTask task = activity.trackInfoTask;
        if (task != null)
        {
            ((AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
        }
        run();
    }

    private String dialogText(int id)
    {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The user's answer on the system page that lets the app modify system settings. */
    private void writeSettings(int mode)
    {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The host's media store: keeps nothing, hands out a new row for each sound added. */
    public static class MediaStoreProvider extends ContentProvider
    {
        private long rows;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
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

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndStayAfterARestart()
    {
        Audio464921 activity = open();

        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        activity = open();
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylist().playlistMode);
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheCurrentTrackButHasNoRefresh()
    {
        Audio464921 activity = open();
        Menu menu = optionsMenu(activity);
        // A list built straight from the arrays cannot change, so it has no refresh item.
        assertNull(menu.findItem(R.id.refresh));

        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        row(activity, 1).performClick();
        play(1000);
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Placeholder tone 2", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        run();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoGoesThroughTheHelperFiles() throws Exception
    {
        Audio464921 activity = open();

        // An asset's tags (TrackInfoListener)
        select(activity, 0, 6);
        finishTrackInfo(activity);
        assertEquals("Placeholder tone 1", dialogText(R.id.title_text));
        assertEquals("Artist 1", dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.shoutcast_text));

        // The host fills a managed dialog only when it creates it, so the next results are read
        // from the fields the info dialog is filled from.
        // A live stream's SHOUTcast status page (TrackMetadataListener)
        serve(activity, 3, "/7.html", "<html><body>3,1,9,100,5,128,Song of the hour</body></html>");
        select(activity, 3, 6);
        finishTrackInfo(activity);
        assertEquals("Placeholder radio\n\nSong of the hour", activity.trackInfoTitle);
        assertTrue(activity.trackInfoShoutcast.startsWith("Stream is online\nCurrent listeners: 3 (5 unique)"));
        assertEquals("", activity.trackInfoArtist);

        // An asset that cannot be opened shows the track's own texts (TrackInfoFallbackTask)
        ((PlaylistAdapter) list(activity).getAdapter()).getItem(1).url = "missing.mp3";
        select(activity, 1, 6);
        assertEquals("Placeholder tone 2", activity.trackInfoTitle);
        assertEquals("One second at 550 Hz", activity.trackInfoDescription);
        assertNull(activity.gettingTrackInfo);
        assertTrue(activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());

        // The progress dialog with no track pending closes with a toast (TrackInfoErrorTask)
        activity.showDialog(3);
        run();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAsksForBothPermissionsFirst()
    {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio464921 activity = open();

        select(activity, 0, 1);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        select(activity, 1, 2);
        select(activity, 0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareTrackSendsItsTitleAndWebAddress()
    {
        Audio464921 activity = open();

        select(activity, 2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Placeholder download http://127.0.0.1:8000/tone3.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playbackGroupsPlayPauseResumeRestartAndStopARow()
    {
        Audio464921 activity = open();

        select(activity, 1, 14);
        play(5000);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        select(activity, 1, 16);
        assertTrue(audio.isPaused());
        select(activity, 1, 15);
        assertTrue(audio.isPlaying());
        select(activity, 1, 18);
        assertEquals(0, audio.getPosition());
        select(activity, 1, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void downloadGroupsGoThroughTheBoundCacheService() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio464921 activity = open();
        serve(activity, 2, "/tone3.mp3", "placeholder audio");
        String url = ((PlaylistAdapter) list(activity).getAdapter()).getItem(2).url;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

        select(activity, 2, 12);
        waitFor(() -> cache.isCached(url));
        assertTrue(new File(cache.getFilePath(url)).exists());
        // The screen bound the cache service, so it did not fall back to a DOWNLOAD intent.
        assertFalse(started.contains("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD"));

        select(activity, 2, 19);
        waitFor(() -> !cache.isCached(url));

        select(activity, 2, 11);
        waitFor(() -> audio.isPlaying());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());

        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            try
            {
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        ((PlaylistAdapter) list(activity).getAdapter()).getItem(2).url = slow;
        select(activity, 2, 12);
        select(activity, 2, 13);
        release.countDown();
        waitFor(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        controller.pause().stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() >= 2);
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheStatusText() throws Exception
    {
        Audio464921 activity = open();
        row(activity, 0).performClick();
        play(1000);
        select(activity, 1, 6);
        finishTrackInfo(activity);

        controller.recreate();
        run();
        activity = controller.get();
        assertTrue(activity.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Placeholder tone 2", dialogText(R.id.title_text));
        assertEquals("Placeholder tone 1", text(activity, R.id.track_title));
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Audio464921 activity = open();

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
