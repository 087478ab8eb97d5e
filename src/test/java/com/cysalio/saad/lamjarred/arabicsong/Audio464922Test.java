package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio464922 as the host starts it from the launcher, with its playlist manager, AudioService,
 * AudioCacheService and SetRingtoneService run for real on the intents the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464922Test
{
    private static final String MANAGER = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.action.";
    private static final String SAVED_LIST = "Audio464922_playlist.json";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio464922> controller;
    private final List<String> started = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Audio464922_PlaylistManager.setCurrentPlaylist(null);

        // The host's part: the placeholder assets play for a minute each and carry tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 3; i++)
        {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio464922/track" + i + ".mp3");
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

    private void bind(Intent intent, android.os.IBinder binder)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Starts the screen from the launcher's intent and runs the services it starts until all is quiet. */
    private Audio464922 open()
    {
        controller = Robolectric.buildActivity(Audio464922.class, new Intent(app, Audio464922.class)).setup();
        run();
        return controller.get();
    }

    /** Stops the screen as leaving it does, and opens it again. */
    private Audio464922 reopen()
    {
        controller.pause().stop().destroy();
        run();
        started.clear();
        return open();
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
            else
            {
                Robolectric.buildIntentService(Audio464922_PlaylistManager.class, intent).create().handleIntent();
            }
        }
    }

    /** Lets the players and timers run for the given time. */
    private void play(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        run();
    }

    /** Waits for a background task of the screen and runs what it posts. */
    private void await(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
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

    /** The context menu a long press on a row opens, built as the window builds it. */
    private ContextMenu contextMenu(Activity activity, int position)
    {
        View row = row(activity, position);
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
            if (menu.getItem(i).getGroupId() == group)
            {
                activity.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** The user's answer on the system's write-settings screen. */
    private void allowWriteSettings(boolean allowed)
    {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The options menu of the screen's action bar, prepared afresh. */
    private Menu optionsMenu(Activity activity)
    {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return toolbar(activity.getWindow().getDecorView()).getMenu();
    }

    private static Toolbar toolbar(View view)
    {
        if (view instanceof Toolbar)
        {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                Toolbar toolbar = toolbar(((ViewGroup) view).getChildAt(i));
                if (toolbar != null)
                {
                    return toolbar;
                }
            }
        }
        return null;
    }

    private void option(Activity activity, int id)
    {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    @Test
    public void firstRunExpandsAndSavesThenLaterRunsLoadTheSavedList()
    {
        Audio464922 activity = open();

        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("Placeholder tone C", ((TextView) row(activity, 2).findViewById(R.id.title)).getText().toString());
        assertTrue(started.contains(MANAGER + "LOAD"));
        assertTrue(started.contains(MANAGER + "EXPAND"));
        assertTrue(app.getFileStreamPath(SAVED_LIST).exists());

        activity = reopen();

        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertTrue(started.contains(MANAGER + "LOAD"));
        assertFalse(started.contains(MANAGER + "EXPAND"));
    }

    @Test
    public void tapPlaysTheTrackAndPauseAndPlayToggleIt()
    {
        Audio464922 activity = open();
        row(activity, 0).performClick();
        play(2000);

        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(audio.getNowPlayingText(), text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 0);

        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack()
    {
        Audio464922 activity = open();
        row(activity, 0).performClick();
        run();

        click(activity, R.id.next);
        assertEquals("Placeholder tone B", audio.getCurrentItem().title);
        click(activity, R.id.prev);
        assertEquals("Placeholder tone A", audio.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        Audio464922 activity = open();
        row(activity, 0).performClick();
        play(1000);

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        run();

        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndStayAfterARestart()
    {
        Audio464922 activity = open();
        click(activity, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        activity = reopen();

        click(activity, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuShowsTheModesSharesStopsAndHasNoCurrentTrack()
    {
        Audio464922 activity = open();
        option(activity, R.id.shuffle_mode_on);
        option(activity, R.id.repeat_mode_single);
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());

        row(activity, 1).performClick();
        run();
        option(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, audio.getNowPlayingText()), share.getStringExtra(Intent.EXTRA_TEXT));

        option(activity, R.id.stop);
        assertTrue(audio.isStopped());

        option(activity, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReExpandsWithProgressOnTheItem()
    {
        Audio464922 activity = open();
        Menu menu = optionsMenu(activity);
        MenuItem refresh = menu.findItem(R.id.refresh);
        started.clear();

        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();

        assertTrue(started.contains(MANAGER + "EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void setAsNotificationSoundGoesThroughTheWriteSettingsAndStorageDialogs()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        Audio464922 activity = open();

        select(activity, 0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
        Audio464922 activity = open();
        select(activity, 1, 4);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Placeholder tone B"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuPausesResumesRestartsPlaysAndStops()
    {
        Audio464922 activity = open();
        row(activity, 0).performClick();
        play(2000);

        select(activity, 0, 16);
        assertTrue(audio.isPaused());
        select(activity, 0, 15);
        assertTrue(audio.isPlaying());
        select(activity, 0, 18);
        assertTrue(audio.getPosition() < 1000);
        select(activity, 1, 14);
        assertEquals("Placeholder tone B", audio.getCurrentItem().title);
        select(activity, 1, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheStatusText() throws Exception
    {
        Audio464922 activity = open();
        row(activity, 0).performClick();
        run();
        String title = text(activity, R.id.track_title);
        select(activity, 0, 6);
        await(() -> activity.showingTrackInfo);

        controller.recreate();
        run();
        Audio464922 rotated = controller.get();

        assertTrue(rotated.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Artist 1", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(title, text(rotated, R.id.track_title));
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Audio464922 activity = open();
        option(activity, android.R.id.home);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndTheStatusOfALiveStream() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,7,100,2,128,Live song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        final Audio464922 activity = open();

        select(activity, 0, 6);
        await(() -> activity.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Artist 1", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

        // The saved list gets a live stream served here in place of its second track.
        controller.pause().stop().destroy();
        run();
        File saved = app.getFileStreamPath(SAVED_LIST);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        JSONObject item = json.getJSONArray("items").getJSONObject(1);
        item.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        item.put("type", "LIVE_STREAM");
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio464922 reopened = open();

        select(reopened, 1, 6);
        await(() -> reopened.showingTrackInfo);
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) status.findViewById(R.id.title_text)).getText().toString().endsWith("Live song"));
        String shoutcast = ((TextView) status.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(shoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_current_listeners, 3, 2)));
    }
}
