package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the audio screens: opens a screen from the launcher, runs the services the
 * app starts (AudioService and AudioCacheService bound and started, the others built for each
 * intent), registers the screen's placeholder tones with the media shadows, and stands in for the
 * device's MediaStore and for remote servers (127.0.0.1). close() ends all it started.
 */
public class ScreenHost
{
    public final AudioService audio;
    public final AudioCacheService cache;
    /** Every service intent the app started, in order; a test may clear it. */
    public final List<Intent> started = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
    private final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private ActivityController<? extends Activity> launcher;
    private ActivityController<? extends Activity> controller;
    private String title;
    private HttpServer server;
    private ExecutorService serverThreads;

    public ScreenHost()
    {
        audio = audioController.get();
        cache = cacheController.get();
        // The shadow hands out a binder only when the app binds with an intent equal to this one,
        // in action and component alike.
        bind(new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.START", null, app, AudioService.class), audio.onBind(null));
        bind(new Intent(AudioCacheService.ACTION_START_UPDATE, null, app, AudioCacheService.class), cache.onBind(null));
        // The media shadows match file-descriptor sources by this key, so an asset registered in
        // start() is found again when the player opens the same asset. The key depends only on the
        // start offset, not on the descriptor object. For example, an asset at offset 4096 is
        // keyed "asset@4096".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    private void bind(Intent intent, android.os.IBinder binder)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * Taps the title in the launcher and starts the screen from the intent the launcher sends, then
     * runs the services it starts until all is quiet. The screen's tones (the files of its asset
     * folder but playlists, by name) play for a minute each, the n-th tagged "Artist n".
     */
    @SuppressWarnings("unchecked")
    public <A extends Activity> A open(String title)
    {
        try
        {
            return (A) start(title);
        }
        catch (ClassNotFoundException | IOException e)
        {
            throw new AssertionError(e);
        }
    }

    private Activity start(String title) throws ClassNotFoundException, IOException
    {
        this.title = title;
        if (launcher == null)
        {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher is built once and kept, so reopen() taps the same launcher again.
            launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        }
        ListView entries = (ListView) ((ViewGroup) launcher.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < entries.getCount(); i++)
        {
            if (title.equals(entries.getItemAtPosition(i).toString()))
            {
                entries.performItemClick(null, i, i);
            }
        }
        // Reading the next started activity consumes it, so each open sees only its own tap.
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        if (intent == null)
        {
            throw new AssertionError("no screen titled " + title);
        }

        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        String folder = type.getSimpleName();
        String[] files = app.getAssets().list(folder);
        // The files are sorted so that the numbering is stable: with a.mp3 and b.mp3, a is "Artist
        // 1" and b is "Artist 2". Playlists (.m3u) are skipped and are not counted.
        Arrays.sort(files);
        int n = 0;
        for (String file : files)
        {
            if (!file.endsWith(".m3u"))
            {
                try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + file))
                {
                    DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // Each tone lasts 60000 ms (one minute) and has no preparation delay.
                    ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + ++n);
                }
            }
        }

        controller = Robolectric.buildActivity(type, intent).setup();
        // Every screen is kept so that close() ends each one, including those replaced by
        // reopen().
        screens.add(controller);
        run();
        return controller.get();
    }

    /** Leaves the screen (pause, stop, destroy), runs what that starts, and opens it again from the launcher. */
    public <A extends Activity> A reopen()
    {
        controller.close();
        run();
        // The list is cleared before the new open, so it does not hold what the old screen's
        // stopping started.
        started.clear();
        return open(title);
    }

    /** Recreates the screen as a rotation does and runs the services; returns the new screen. */
    @SuppressWarnings("unchecked")
    public <A extends Activity> A recreate()
    {
        controller.recreate();
        run();
        return (A) controller.get();
    }

    /**
     * Opens a row's track info and recreates the screen, as a rotation does, while the lookup
     * still runs (it is held); returns the new screen once its own lookup is done. Robolectric
     * keeps no managed dialogs over a recreation, so the lookup's dialog (3) is restored here as
     * the framework restores it, before the screen's list is back.
     */
    @SuppressWarnings("unchecked")
    public <A extends Activity> A recreateDuringTrackInfo(int position) throws InterruptedException
    {
        List<Runnable> held = new ArrayList<>();
        // The lookup's task is put in this list and never runs, so the lookup stays in progress
        // across the recreation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        select(position, 6);
        // The normal executor is restored before the recreation, so the new screen's own lookup
        // does run.
        ShadowPausedAsyncTask.reset();
        controller.recreate();
        controller.get().showDialog(3);
        // The dialog counts as restored once its title view exists.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return (A) controller.get();
    }

    /** The screen shown now. */
    @SuppressWarnings("unchecked")
    public <A extends Activity> A screen()
    {
        return (A) controller.get();
    }

    /** The controller of the screen shown now, for lifecycle steps of its own. */
    public ActivityController<? extends Activity> controller()
    {
        return controller;
    }

    /** Runs every service the app started (the host's part) and the main looper until nothing is left. */
    @SuppressWarnings("unchecked")
    public void run()
    {
        // At most 99 rounds, so a service that keeps starting services cannot loop forever. After
        // the last round the method returns without an error. Each round number is also passed as
        // the start id.
        for (int round = 1; round < 100; round++)
        {
            // The main looper is idled first, so posted work that starts a service has run before
            // the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
            {
                return;
            }

            started.add(intent);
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
                    Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                    if (IntentService.class.isAssignableFrom(type))
                    {
                        // Each IntentService gets a fresh instance per intent, and it handles the
                        // intent synchronously on this thread.
                        Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                    }
                    else
                    {
                        // Other services are kept by class name and reused, so later intents reach
                        // the same instance. close() destroys them.
                        services.computeIfAbsent(name, key -> Robolectric.buildService(type).create()).withIntent(intent).startCommand(0, round);
                    }
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Whether the app started a service with this action, or this service class without one. */
    public boolean wasStarted(String actionOrClass)
    {
        for (Intent intent : started)
        {
            // An intent with an action is matched by that action alone. Its class name counts only
            // when it has no action.
            if (actionOrClass.equals(intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /** Lets the players and timers run for the given time. */
    public void play(long millis)
    {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        run();
    }

    /** Runs the app until the condition holds (downloads and track info run on threads of their own). */
    public void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // The condition gets 500 tries, 20 ms apart (about 10 seconds), before the assertion
        // fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            run();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The screen's track list, laid out on a 480x800 screen. */
    public RecyclerView list()
    {
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The list only has view holders once it is laid out. Rows beyond the 800-pixel height
        // have no holder, so row() fails for them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    public View row(int position)
    {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The track a row shows. */
    public AudioItem item(int position)
    {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** The text of a view of the screen. */
    public String text(int id)
    {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /** The text of a view of the latest dialog, or null when the view is not shown. */
    public String dialogText(int id)
    {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A view that is invisible or gone gives null. A view the dialog lacks throws.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    public void click(int id)
    {
        controller.get().findViewById(id).performClick();
        run();
    }

    /** The context menu a long press on a row opens, built as the window builds it. */
    public ContextMenu contextMenu(int position)
    {
        View row = row(position);
        assertTrue(row.isLongClickable());
        // The row's own listener fills this menu, with no menu info, as it would for a real long
        // press.
        ContextMenu menu = new ContextMenuBuilder(controller.get());
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        return menu;
    }

    /** Selects the item of the given group in a row's context menu, and runs the services. */
    public void select(int position, int group)
    {
        ContextMenu menu = contextMenu(position);
        // Only the first item of the group is selected.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                controller.get().onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** The options menu of the screen's action bar, made and prepared afresh. */
    public Menu optionsMenu()
    {
        // The menu is rebuilt on the main looper, so it is idled before the menu is read.
        controller.get().invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The first Toolbar found depth-first in the window is used. If there is none, this
        // throws.
        return toolbar(controller.get().getWindow().getDecorView()).getMenu();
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

    /** Selects an item of the options menu, and runs the services. */
    public void choose(int id)
    {
        controller.get().onOptionsItemSelected(optionsMenu().findItem(id));
        run();
    }

    /** The text of the share intent the screen sent last. */
    public String sharedText()
    {
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The user's answer on the system's "modify system settings" screen (an AppOpsManager mode). */
    public void writeSettings(int mode)
    {
        // The mode is set for this app's uid and package only.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Stands in for the device's MediaStore: keeps the audio entries it is given. */
    public static class MediaStoreStandIn extends ContentProvider
    {
        public final List<ContentValues> entries = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            entries.add(values);
            // Ids start at 1, so the first insert returns uri/1. getType subtracts 1 to find the
            // entry, and throws for an id that was never returned.
            return ContentUris.withAppendedId(uri, entries.size());
        }

        @Override
        public String getType(Uri uri)
        {
            return entries.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    /** Installs the MediaStore stand-in and returns it. */
    public MediaStoreStandIn mediaStore()
    {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** Serves the path from the local web server (started on first use); returns its address. */
    public String serve(String path, HttpHandler handler) throws IOException
    {
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            serverThreads = Executors.newCachedThreadPool();
            // A cached pool, so one handler that blocks does not hold up the others.
            server.setExecutor(serverThreads);
            server.start();
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the path with this body; returns its address. */
    public String serve(String path, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return serve(path, exchange -> {
            // The length is that of the UTF-8 bytes, not of the characters: "é" counts as 2.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
    }

    /** Lets a remote file, once downloaded, play for a minute, as the tones do: its download plays, not its web address. */
    public void playable(String url)
    {
        // The media info is registered under the file path the app's cache map gives for this url,
        // because the player opens the downloaded file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(null).makeFilePath(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Ends what the host started, so that nothing reaches the next test through the app-wide
     * LocalBroadcastManager or AudioService's static instance: destroys the screens and the
     * launcher, runs what their stopping starts, destroys the services and stops the web server.
     */
    public void close()
    {
        // Screens and the launcher close first, and run() follows, so what their stopping starts
        // still reaches live services. Only then are the services destroyed.
        for (ActivityController<? extends Activity> screen : screens)
        {
            screen.close();
        }
        if (launcher != null)
        {
            launcher.close();
        }
        run();
        for (ServiceController<? extends Service> service : services.values())
        {
            service.destroy();
        }
        cacheController.destroy();
        audioController.destroy();
        if (server != null)
        {
            server.stop(0);
            // shutdownNow interrupts handler threads that are still running.
            serverThreads.shutdownNow();
        }
    }
}
