/*
 * Runs one audio screen: it fills its playlist, binds the playback and cache services while
 * started, and shows their state in the music controls and list rows. A list that is not
 * expandable is built at once from resource arrays. An expandable list comes from the playlist
 * manager service, which answers through local broadcasts: loaded, not loaded (which starts an
 * expansion), expanded, or error; the list is saved back on each stop. Shuffle and repeat modes
 * are kept in shared preferences and pushed into both this screen's list and the service's list.
 * Context menu actions go to playback, to the cache service, to setting a sound (through the
 * write-settings and storage permission steps, with the pending type and index held in fields), or
 * to the track info dialog, whose progress dialog starts the fetch when it is prepared.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysalio.saad.lamjarred.arabicsong.Playlist.AdvanceReason;
import com.cysalio.saad.lamjarred.arabicsong.Playlist.Builder;
import com.cysalio.saad.lamjarred.arabicsong.Playlist.PlaylistLoadMode;
import com.cysalio.saad.lamjarred.arabicsong.Playlist.PlaylistMode;
import com.cysalio.saad.lamjarred.arabicsong.Playlist.RepeatMode;

import java.io.IOException;

/**
 * The sixth audio screen: its playlist, the music controls of AudioService, the options and
 * context menus, and the track info of its helper files (MetadataResultListener,
 * TrackInfoLoadCallback, ShowTrackInfoRunnable, TrackInfoErrorRunnable).
 */
public class Audio464920 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnContextItemListener
{
    /**
     * Id given to every list this screen builds; the download-and-play action sends it to the
     * audio service together with an intent that loads this list.
     */
    private static final String PLAYLIST_ID = "Audio464920/playlist_892063_245788_464920";
    /**
     * File name under which the manager keeps this screen's list; every load, expand and save
     * intent carries it, through createLoadIntent or createManagerIntent.
     */
    private static final String PLAYLIST_MANAGER_STATE_FILENAME = "Audio464920_playlist.json";
    /**
     * Key prefix for the manager's extras; the suffix names the value, as with the age limit, file
     * name, resource ids and status below.
     */
    private static final String MANAGER_EXTRA = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.";

    /** A saved playlist older than 24 hours is not loaded; the manager then expands it again. */
    private static final long MAX_PLAYLIST_AGE = 86400000L;

    // The helper files show and close these dialogs too.
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Indeterminate dialog shown while track info is fetched; showing it makes onPrepareDialog
     * start the fetch for pendingItem.
     */
    static final int PROGRESS_DIALOG = 3;

    // Context menu groups; the item id is the track's position. PlaylistAdapter adds groups 11 to 19.
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    /**
     * The ringtone, notification and alarm groups map to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM in onContextItemSelected.
     */
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    /**
     * These values must stay distinct from each other and from the adapter's groups, because
     * onContextItemSelected tells the actions apart only by group id.
     */
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * Request code of the system write-settings screen; onActivityResult recognises the return by
     * it.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * One checker for all instances of this screen; the checker class has no fields.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Track info: the helper files fill these and show dialog 2.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Set when the info dialog is shown and cleared when it is closed with OK or cancelled; it is
     * saved across recreation so onCreate takes the saved list at any age and onPrepareDialog
     * refills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, read from the view in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; each new info starts at 0.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched: set when the info item is picked, cleared once a result
     * is shown or the fetch is cancelled, and saved as a parcelable across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask metadataTask;
    /** The stream URL whose status page could not be read; it is not fetched again. */
    volatile String lastBadUrl;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; the row helpers and the scroll
     * save read their views through it.
     */
    private View trackInfoView;
    /**
     * Created with the activity on the main thread; showTrackInfo and the error paths post their
     * dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The list this screen shows; null until it is built or delivered by the manager, so most
     * users check it first.
     */
    private Playlist playlist;
    /**
     * Set once in onCreate; it chooses between the manager path (load, expand, save, refresh item)
     * and the list built straight from resources.
     */
    private boolean playlistExpandable;
    private RecyclerView recyclerView;
    /**
     * The options menu's refresh item; null while the menu does not exist yet or when the list is
     * not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh progress asked for while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it when the item appears.
     */
    private boolean refreshProgressPending;

    /**
     * Set when the playback binding connects, cleared on disconnect and in onDestroy; users check
     * it for null, directly or through isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Results of bindService in onStart, so onStop unbinds only what was bound and a later onStart
     * binds again.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Both receivers below are registered on it in onStart and removed in onStop, so they only run
     * while the screen is started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text put in the title label, saved across recreation; updatePlaybackUi replaces it only
     * when it is null or the no-track placeholder, so an error message stays.
     */
    private String statusText;
    /**
     * Set by applyColors: the primary colour tints the buttons and labels and an active indicator,
     * the secondary one an inactive indicator.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * One reused toast, so quick taps on the indicators replace its text instead of queuing
     * several toasts.
     */
    private Toast toast;

    // The sound type (RingtoneManager.TYPE_*) and track waiting for a permission
    private int pendingSoundType = -1;
    /**
     * -1 in both fields means nothing is pending; clearPendingSound restores that after every
     * outcome, and onRequestPermissionsResult acts only when its request code equals
     * pendingSoundType.
     */
    private int pendingTrackIndex = -1;

    /**
     * Toggles the time label, so the time blinks while playback is paused.
     */
    private final BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            View time = findViewById(R.id.time_current);
            // Each tick flips the current time label; when updatePlaybackUi stops the blinker it
            // also makes the label visible, so it is never left hidden.
            time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    @Override
    protected boolean isParentReachable()
    {
        // Up is shown and handled only when the first class in the parent array can be loaded.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Only the first entry of this array is used, both for the reachability check and as the
        // target of Up.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio464920_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The base onCreate calls this before anything else, so every view looked up in this
        // class's onCreate already exists.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int fg)
    {
        // A background of -1 means none was supplied; the controls keep theirs.
        if (bg != -1)
        {
            this.findViewById(R.id.music_controls).setBackgroundColor(bg);
        }

        // applyColors falls back to the theme's text colour when fg is -1, so a swatch without a
        // foreground still gets readable icons.
        this.applyColors(fg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate sets the content view, shows Up when reachable and posts the banner
        // load, so the views below can be looked up.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio464920_activity_title);

        // The controls start as a stub; until it is inflated, findViewById would find the stub and
        // not the buttons below.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // An inflated id of View.NO_ID keeps the layout's own id, so R.id.music_controls finds it later.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();

        // Play, pause, previous, next and both indicators all go to onClick, which tells them
        // apart by view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
        {
            this.findViewById(id).setOnClickListener(this);
        }

        ((SeekBar) this.findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
            {
                //If user drags seek bar
                if (fromTouch && isPlayingCurrentPlaylist())
                {
                    // Only a drag by the user while the service plays this list seeks; setProgress
                    // calls from showPosition arrive with fromTouch false and are ignored, and the
                    // time label is updated at once instead of on the next tick.
                    audioService.seekTo(progress);
                    setText(R.id.time_current, TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Adapter changes do not change the list's own size, so RecyclerView need not lay itself
        // out again for them.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // After recreation the info state and the status text come back; every key here must match
        // the one written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string is shared with onSaveInstanceState; renaming it on one side only
            // would lose the value.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // Default 0 keeps the dialog at the top when no offset was saved.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String status = savedInstanceState.getString("StatusText");
            if (status != null)
            {
                // A restored status is shown at once, before the service binds; updatePlaybackUi
                // later keeps it unless it is the no-track placeholder.
                this.setTrackTitle(status);
            }
        }

        // -1 means no toolbar colour has been supplied yet, so the theme's text colour is used
        // until onToolbarSwatchReady passes one.
        this.applyColors(-1);

        //Is the playlist expanded by the manager (true) or built from the resources (false)?
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio464920_track_types, R.array.Audio464920_track_files);

        //While the manager is busy, its broadcast brings the playlist
        if (Audio464920_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // Expandable lists are asked from the manager, whose broadcast later shows them; other
            // lists are built at once.
            if (this.playlistExpandable)
            {
                // While track info is being restored the saved list is taken whatever its age, so
                // no expansion replaces the list under the dialog.
                this.requestPlaylistLoad(this.showingTrackInfo || this.pendingItem != null ? 0 : MAX_PLAYLIST_AGE);
            }
            else
            {
                // The resource arrays fill the list at once; no manager broadcast follows for this
                // case.
                this.showPlaylist(this.buildPlaylist(true));
            }
        }
        else if (Audio464920_PlaylistManager.isExpanding(this))
        {
            // A running expansion shows the refresh progress; a running load needs nothing here,
            // as its broadcast delivers the list.
            this.showRefreshProgress();
        }

        // Volume keys on this screen change the music stream rather than the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The base class posts this once the screen is laid out and skips it when finishing; the
        // banner goes into the content ad layout.
        super.onDelayedAdLoad();

        //Ads
        AdController.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (this.serviceBound == false)
        {
            // The start action and player type 0 go with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            // bindService returns false when the bind fails; then serviceBound stays false and
            // onStop does not unbind.
            this.serviceBound = this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the playback service, for the download items.
        if (this.cacheBound == false)
        {
            // The cache service is bound the same way; cacheConnection selects its files once it
            // connects.
            this.cacheBound = this.bindService(new Intent(AudioCacheService.ACTION_START_UPDATE, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver hears state, now-playing text, position and error broadcasts, and
        // ignores all of them unless the service plays this list.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);

        // Manager broadcasts are the manager's prefix plus this segment plus a result name;
        // playlistReceiver strips the same prefix to find the name.
        String prefix = Audio464920_PlaylistManager.getActionPrefix() + "broadcast.";
        filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);

        // Refreshes the controls at once when the service is still bound from before; otherwise
        // onServiceConnected does it.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // The broadcasts are not received while stopped: a list saved meanwhile is loaded now.
        if (this.playlistExpandable && Audio464920_PlaylistManager.getStatus(this) == PlaylistStatus.SAVED)
        {
            // The usual age limit applies here; a list that is too old or missing comes back as
            // PLAYLIST_NOT_LOADED, which starts an expansion.
            this.requestPlaylistLoad(MAX_PLAYLIST_AGE);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A save is not started over one the manager is already writing.
        if (this.playlistExpandable && this.playlist != null && Audio464920_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            // Saved on each stop, so the next load by this or a later screen instance finds this
            // list.
            this.savePlaylist();
        }

        if (this.serviceBound)
        {
            // The bindings end on every stop and are made again in onStart; unbinding does not
            // call onServiceDisconnected, so audioService keeps its value until a disconnect or
            // onDestroy.
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
        }

        if (this.cacheBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // The receivers registered in onStart are removed here; onRestart makes up for a save
        // broadcast missed while stopped.
        this.broadcastManager.unregisterReceiver(this.audioReceiver);
        this.broadcastManager.unregisterReceiver(this.playlistReceiver);

        // updatePlaybackUi in the next onStart starts the blinker again if playback is still
        // paused.
        this.timeBlinker.stop();
        this.hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled so its result does not reach a destroyed screen;
        // AssetFetchTask drops its callback on cancel.
        if (this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        // The service binding already ended in onStop; only the references are dropped here.
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Writes the keys onCreate reads back; pendingItem goes as a parcelable and may be null
        // when no fetch is running.
        savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            this.trackInfoScrollY = this.trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * The playlist of this screen: with its tracks from the resource arrays, or without them, as
     * the seed the manager expands.
     */
    private Playlist buildPlaylist(boolean withTracks)
    {
        // Each call makes a new list with this screen's fixed id, the stored modes and this
        // class's name as owner.
        Builder builder = new Builder(this);
        builder.id = PLAYLIST_ID;
        // Without tracks the list is only the seed handed to the manager before an expansion.
        if (withTracks)
        {
            builder.fromResources(this, R.array.Audio464920_track_files, R.array.Audio464920_track_titles, R.array.Audio464920_track_descriptions, R.array.Audio464920_track_types);
        }
        builder.loadMode = PlaylistLoadMode.AUTOMATIC;
        builder.playlistMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        return builder.build();
    }

    /**
     * Asks the manager for the saved playlist, if it is not older than maxAge milliseconds (0: any age).
     */
    private void requestPlaylistLoad(long maxAge)
    {
        // The load intent names the state file; the age limit goes as an extra, e.g.
        // MAX_PLAYLIST_AGE rejects a file saved more than a day earlier.
        Intent intent = Audio464920_PlaylistManager.createLoadIntent(this, PLAYLIST_MANAGER_STATE_FILENAME);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // playlistReceiver.
        this.startService(intent);
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it.
     */
    private void expandPlaylist()
    {
        // The manager expands the playlist it holds, so the seed with the stored modes goes first.
        Audio464920_PlaylistManager.setCurrentPlaylist(this.buildPlaylist(false));

        // Only resource ids are sent; the manager is given the arrays to expand by id, not their
        // contents.
        Intent intent = this.createManagerIntent("EXPAND");
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio464920_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio464920_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio464920_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio464920_track_types);
        // Saving after expanding lets the next load find the expanded list on file.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // The progress stays until PLAYLIST_EXPANDED or an expansion error or cancel arrives.
        this.showRefreshProgress();
    }

    private void savePlaylist()
    {
        // The intent carries only the file name; the manager saves the playlist it holds.
        Audio464920_PlaylistManager.setCurrentPlaylist(this.playlist);
        // startService returns at once; the save runs in the manager after onStop has finished.
        this.startService(this.createManagerIntent("SAVE"));
    }

    private Intent createManagerIntent(String action)
    {
        // Action names are the manager's prefix, the segment "action." and the name, e.g. SAVE or
        // EXPAND; the state file name goes with every one.
        Intent intent = new Intent(Audio464920_PlaylistManager.getActionPrefix() + "action." + action, null, this, Audio464920_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_MANAGER_STATE_FILENAME);
        return intent;
    }

    /**
     * Shows a new playlist, with the stored modes, and hands it to the audio service.
     */
    private void showPlaylist(Playlist newPlaylist)
    {
        // A null list, e.g. the manager holding none, leaves whatever is shown.
        if (newPlaylist == null)
        {
            return;
        }

        // The stored modes win over the modes the delivered list carried, so a list saved before a
        // mode change shows the current modes.
        newPlaylist.repeatMode = this.getRepeatMode();
        newPlaylist.playlistMode = this.getPlaylistMode();
        this.playlist = newPlaylist;
        // Handed to the service before the adapter sees it; when the service plays a matching
        // list, its current track becomes this list's current index.
        this.syncServicePlaylist();

        // The adapter is made once; later lists only replace its data.
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio464920));
        }
        else
        {
            ((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
        }

        // Indicators and controls are refreshed for the new list.
        this.updateModeIndicators();
        this.updatePlaybackUi();
    }

    /**
     * Hands the playlist to the audio service when it holds none or the same list; then the
     * track it plays stays current. Another screen's list playing is left alone.
     */
    private void syncServicePlaylist()
    {
        if (this.audioService == null || this.playlist == null)
        {
            return;
        }

        // Four cases: the service holds no list, so this one is set; it holds this very object, so
        // it is set again; it holds a matching copy, so the playing track's index is copied over
        // before this list replaces it; it holds another list, so nothing changes.
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist != this.playlist)
        {
            if (servicePlaylist.matches(this.playlist) == false)
            {
                return;
            }

            AudioItem track = this.audioService.getCurrentItem();
            // The playing track is looked up as an item first and by its URL when that fails; an
            // index that is still invalid leaves this list's current index as it was.
            int index = this.playlist.indexOf(track);
            if (index == -1)
            {
                index = this.playlist.indexOfUrl(track.url);
            }
            if (this.playlist.isValidIndex(index))
            {
                this.playlist.setCurrentIndex(index);
            }
        }

        this.audioService.setPlaylist(this.playlist);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service's list matches this one; seeking, stepping, context playback
        // actions and the audio receiver are limited to that case.
        return (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()));
    }

    @Override
    public final void onTrackClick(int position)
    {
        this.playTrack(position);
    }

    private void playTrack(int index)
    {
        // An unbound service, a missing list or an index outside the list ignores the request.
        if (this.audioService == null || this.playlist == null || this.playlist.isValidIndex(index) == false)
        {
            return;
        }

        // The list and the service are updated before the play intent, so the service plays from
        // this list at this index.
        this.playlist.setCurrentIndex(index);
        this.audioService.setPlaylist(this.playlist);
        // A resume position of 0 and auto-resume off make the track start from its beginning.
        this.audioService.resumePosition = 0;
        this.audioService.setAutoResume(false);

        Intent startIntent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        // The index also goes in the intent, so the service plays that track even if its list
        // changes first.
        startIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        this.startService(startIntent);
    }

    private void sendToAudioService(String action)
    {
        // Commands go to the service as start intents rather than through the binder.
        this.startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            // Play starts the current track of this list, or resumes it when paused.
            if (this.playlist != null)
            {
                // With no current index (-1), Math.max picks 0, so a fresh list plays its first
                // track.
                this.playTrack(Math.max(this.playlist.getCurrentIndex(), 0));
            }
        }
        else if (viewId == R.id.pause)
        {
            if (this.audioService != null)
            {
                // The pause is sent only while the service is bound; otherwise the tap is ignored.
                this.sendToAudioService(AudioService.ACTION_PAUSE);
            }
        }
        else if (viewId == R.id.prev || viewId == R.id.next)
        {
            // The service steps only when it plays this list; otherwise only the selection moves.
            if (this.isPlayingCurrentPlaylist())
            {
                this.sendToAudioService(viewId == R.id.prev ? AudioService.ACTION_PREVIOUS : AudioService.ACTION_NEXT);
            }
            else if (this.playlist != null)
            {
                // When the service plays another list or none, the list is stepped directly and
                // redrawn; no playback starts here.
                if (viewId == R.id.prev)
                {
                    this.playlist.previous();
                }
                else
                {
                    this.playlist.next(AdvanceReason.MANUAL);
                }
                this.notifyListChanged();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a tap switches it off.
            if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL)
            {
                this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            //Cycle through the modes: off, one track, all tracks
            switch (this.getRepeatMode())
            {
                case OFF:
                {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                // The default covers ALL_TRACKS and any other value, returning to OFF.
                default:
                {
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The modes are kept in the preferences the audio screens share, so they stay after a restart.
     */
    private SharedPreferences getModePreferences()
    {
        // Changing this file name would reset the stored modes.
        return this.getSharedPreferences("com.cysalio.saad.lamjarred.arabicsong.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode()
    {
        // A missing value defaults to OFF; valueOf throws on a stored name that is not a
        // RepeatMode constant.
        return RepeatMode.valueOf(this.getModePreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private PlaylistMode getPlaylistMode()
    {
        // A missing value defaults to SEQUENTIAL; the same valueOf rule holds.
        return PlaylistMode.valueOf(this.getModePreferences().getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        // The service, this list and the preference all take the mode, so it holds for whichever
        // list plays and after a restart.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        // commit() writes the file before returning; the indicators then read the new mode back
        // from the preferences.
        this.getModePreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        this.updateModeIndicators();
        // A null message, as the options menu passes, shows no toast.
        this.showToast(toastMessage);
    }

    private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage)
    {
        if (this.playlist != null)
        {
            // Turning shuffle on reshuffles this list; turning it off only changes the mode.
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == PlaylistMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        // The service's list may be this object, a matching copy or another screen's list.
        Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            // The mode is set even on another screen's list, so it follows the stored preference.
            servicePlaylist.playlistMode = playlistMode;
            // A service list in the same order as the one shown is that list: it is not shuffled twice.
            if (playlistMode == PlaylistMode.SHUFFLE && (this.playlist == null || servicePlaylist.hasSameOrder(this.playlist) == false))
            {
                servicePlaylist.shuffle();
            }
        }

        // The preference is written after both lists, and the indicators read it back.
        this.getModePreferences().edit().putString("PLAYLIST_MODE", playlistMode.name()).commit();
        this.updateModeIndicators();
        this.showToast(toastMessage);
    }

    private void showToast(String message)
    {
        if (message != null)
        {
            // The toast is made once with empty text and reused for every message.
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * The icons are drawn in the primary colour (the toolbar theme's text colour unless given);
     * an inactive shuffle or repeat indicator takes the theme's accent colour.
     */
    private void applyColors(int fg)
    {
        // The toolbar theme attribute gives the style the colours are read from.
        Context style = ThemeUtils.obtainStyle(this, ThemeUtils.resolveAttr(this, R.attr.toolbar_theme));
        // fg -1 falls back to the theme's text colour; any other value, e.g. a swatch foreground,
        // is used as it is.
        this.primaryColor = (fg != -1 ? fg : ThemeUtils.getTextColor(style));
        this.secondaryColor = ThemeUtils.getAccentColor(style, this.primaryColor);

        // SRC_IN replaces each icon's colour with the primary colour and keeps its shape.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next})
        {
            ((ImageView) this.findViewById(id)).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total})
        {
            ((TextView) this.findViewById(id)).setTextColor(this.primaryColor);
        }

        // The indicators depend on both colours, so they are redrawn after each colour change.
        this.updateModeIndicators();
    }

    private void updateModeIndicators()
    {
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        // Shuffle is tinted primary when on and secondary when off.
        shuffle.setColorFilter(this.getPlaylistMode() == PlaylistMode.SHUFFLE ? this.primaryColor : this.secondaryColor, PorterDuff.Mode.SRC_IN);

        RepeatMode repeatMode = this.getRepeatMode();
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        // ONE_TRACK has its own icon; OFF and ALL_TRACKS share the repeat icon and differ only by
        // tint.
        repeat.setImageResource(repeatMode == RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter(repeatMode == RepeatMode.OFF ? this.secondaryColor : this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void setText(int viewId, String text)
    {
        ((TextView) this.findViewById(viewId)).setText(text);
    }

    private void setTrackTitle(String title)
    {
        // Every title change goes through here, so statusText matches the label and is saved with
        // it.
        this.statusText = title;
        this.setText(R.id.track_title, title);
    }

    private void showPosition(int position)
    {
        ((SeekBar) this.findViewById(R.id.seekbar)).setProgress(Math.max(position, 0));
        // -1 means the position is unknown: the bar goes to 0 and the time reads 0:00.
        this.setText(R.id.time_current, position != -1 ? TimeFormatter.format(position) : "0:00");
    }

    private void notifyListChanged()
    {
        // Before the first list is shown there is no adapter to notify.
        if (this.recyclerView.getAdapter() != null)
        {
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Shows the state of the audio service in the music controls. Until the service is bound
     * the controls keep what they show, e.g. the status text restored after a rotation.
     */
    private void updatePlaybackUi()
    {
        if (this.audioService == null)
        {
            return;
        }

        SeekBar seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        // A pending tick is removed first, so repeated updates never run several tick chains at
        // once.
        seekBar.removeCallbacks(this.progressRunnable);
        boolean current = this.isPlayingCurrentPlaylist();
        // Dragging is enabled only while the service plays this list.
        seekBar.setEnabled(current);
        if (current && this.audioService.hasTrack())
        {
            int duration = this.audioService.getDuration();
            // A duration of -1 gives a maximum of 0, and the total time then reads 0:00.
            seekBar.setMax(Math.max(duration, 0));
            // An error or now-playing text is kept; only the placeholder is replaced.
            if (this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
            {
                // The service's now-playing text replaces only a missing title or the placeholder.
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            this.showPosition(this.audioService.getPosition());
            this.setText(R.id.time_total, duration != -1 ? TimeFormatter.format(duration) : "0:00");
            if (this.audioService.isPlaying())
            {
                // Ticks start only while playing; a paused or stopped track keeps its shown
                // position.
                seekBar.postDelayed(this.progressRunnable, 1000);
            }
        }
        else
        {
            this.showPosition(0);
            this.setText(R.id.time_total, "0:00");
            // When the service plays this list but has no track yet, the status text, e.g. an
            // error, stays.
            if (current == false)
            {
                this.setTrackTitle(this.getString(R.string.no_track));
            }
        }

        // Pause shows while this list's track is prepared or played.
        boolean playing = (current && this.audioService.isStopped() == false && this.audioService.isPaused() == false);
        // Exactly one of play and pause is visible at any time.
        this.findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        this.findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);

        // Paused on this list: the time blinks; otherwise the blinker stops and the time is made
        // visible, since a stop could leave it hidden mid-blink.
        if (current && this.audioService.isPaused())
        {
            this.timeBlinker.start();
        }
        else
        {
            this.timeBlinker.stop();
            this.findViewById(R.id.time_current).setVisibility(View.VISIBLE);
        }

        // The rows are redrawn so they show the new playback state.
        this.notifyListChanged();
    }

    /**
     * Moves the seek bar and time once a second while playing.
     */
    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // The tick reschedules itself only while playing; a pause ends the chain until
            // updatePlaybackUi starts it again.
            if (audioService != null && audioService.isPlaying())
            {
                showPosition(audioService.getPosition());
                findViewById(R.id.seekbar).postDelayed(this, 1000);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);

        // Only an expandable playlist can be refreshed; a progress asked for before the menu
        // existed is shown now.
        if (this.playlistExpandable)
        {
            // Kept so showRefreshProgress and hideRefreshProgress can expand and collapse its
            // action view.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending)
            {
                this.showRefreshProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base variant that takes the inflater and detail flag; the shown base returns
        // true, so the menu is shown.
        return super.onCreateOptionsMenu(this.getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // One shuffle item and one repeat item are checked from the stored modes each time the
        // menu opens.
        menu.findItem(this.getPlaylistMode() == PlaylistMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);

        RepeatMode repeatMode = this.getRepeatMode();
        // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
        menu.findItem(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                // Menu choices pass a null message, so they show no toast; the checked items
                // already show the mode.
                this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
                return true;
            }
            case R.id.shuffle_mode_off:
            {
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                return true;
            }
            case R.id.repeat_mode_off:
            {
                this.setRepeatMode(RepeatMode.OFF, null);
                return true;
            }
            case R.id.repeat_mode_single:
            {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                return true;
            }
            case R.id.repeat_mode_all:
            {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                return true;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.share:
            {
                String listeningTo;
                // With a track loaded, the share text is the service's now-playing text, plus the
                // URL when the item has a shareable one.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    listeningTo = this.getString(R.string.listening_to, this.audioService.getNowPlayingText());
                    AudioItem playing = this.audioService.getCurrentItem();
                    if (playing.hasShareableUrl())
                    {
                        listeningTo += " " + playing.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // Otherwise this list's selected track is described by describeItem.
                    listeningTo = this.describeItem(this.playlist.getCurrentItem());
                }
                else
                {
                    //Nothing known: the channel name
                    listeningTo = this.getString(R.string.listening_to, ChannelNames.getName(this, ChannelNames.getDefaultIndex(this)));
                }

                // The text goes out in a plain-text send intent.
                this.share(listeningTo);
                return true;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    this.sendToAudioService(AudioService.ACTION_STOP);
                }
                return true;
            }
            case R.id.refresh:
            {
                // A refresh expands again from the resources and saves the result over the stored
                // list.
                this.expandPlaylist();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void share(String text)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        this.startActivity(share);
    }

    /**
     * "Listening to" the title with its album, artist and year in brackets, and the URL of a
     * track that has a shareable one; without a title, its URL.
     */
    private String describeItem(AudioItem item)
    {
        String details = "";
        for (String detail : new String[]{item.album, item.artist, item.year})
        {
            if (detail != null && detail.length() > 0)
            {
                // Non-empty details are joined with commas, e.g. album A, no artist and year 1990
                // give "A, 1990".
                details += (details.length() > 0 ? ", " : "") + detail;
            }
        }

        // Without a title the text is the URL alone, with no details.
        String text = item.url;
        if (item.title != null && item.title.length() > 0)
        {
            // E.g. title T with those details gives "T (A, 1990)", followed by a space and the URL
            // when shareable.
            text = item.title + (details.length() > 0 ? " (" + details + ")" : "") + (item.hasShareableUrl() ? " " + item.url : "");
        }

        return this.getString(R.string.listening_to, text);
    }

    private void showRefreshProgress()
    {
        // Without the menu item yet, the progress is shown from onCreateOptionsMenu.
        if (this.refreshMenuItem != null)
        {
            // Expanding the action view shows the progress in place of the refresh item.
            this.refreshMenuItem.expandActionView();
            this.refreshProgressPending = false;
        }
        else
        {
            this.refreshProgressPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.collapseActionView();
        }

        // Clearing the flag keeps a later onCreateOptionsMenu from showing a finished refresh
        // again.
        this.refreshProgressPending = false;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = this.playlist.getItem(position);
        // Each item's id is the row position, which onContextItemSelected uses to find the track
        // again.
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        // Ringtone is offered only where telephony is reported; a null TelephonyManager counts as
        // available.
        if (this.isTelephonyAvailable())
        {
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        // An id that is no longer a valid index, e.g. after the list changed, goes to the base
        // class.
        AudioItem item = (this.playlist != null && this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null);
        if (item == null)
        {
            return super.onContextItemSelected(menuItem);
        }

        // Pause, stop and rewind act on playback only when this row is the current track of this
        // list in the service.
        boolean currentTrack = (this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(index));
        switch (menuItem.getGroupId())
        {
            case TRACK_INFO_GROUP:
            {
                this.pendingItem = item;
                // Showing the progress dialog makes onPrepareDialog read pendingItem and start the
                // fetch.
                this.showDialog(PROGRESS_DIALOG);
                return true;
            }
            case RINGTONE_GROUP:
            case NOTIFICATION_GROUP:
            case ALARM_GROUP:
            {
                // The group picks the sound type, e.g. the alarm group gives
                // RingtoneManager.TYPE_ALARM.
                int type = (menuItem.getGroupId() == RINGTONE_GROUP ? RingtoneManager.TYPE_RINGTONE : menuItem.getGroupId() == NOTIFICATION_GROUP ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM);
                // Without the WRITE_SETTINGS permission the system settings screen comes first.
                if (this.canWriteSettings())
                {
                    // Write-settings already allowed: go on to the storage permission, which then
                    // sets the sound.
                    this.requestStoragePermission(type, index);
                }
                else
                {
                    // Otherwise the system screen comes first; onActivityResult continues with the
                    // pending type and index.
                    this.requestWriteSettings(type, index);
                }
                return true;
            }
            case SHARE_GROUP:
            {
                this.share(this.describeItem(item));
                return true;
            }
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
            {
                // The service plays the track once it is downloaded, loading this playlist from
                // its file first if it holds another one. Each PendingIntent gets its own request code.
                Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
                playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
                playIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                playIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, this.playlist.id);
                // Intents that differ only in extras would otherwise resolve to one PendingIntent
                // and reuse its extras, so each gets a fresh code from RequestCodes.next().
                playIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), Audio464920_PlaylistManager.createLoadIntent(this, PLAYLIST_MANAGER_STATE_FILENAME), 0));
                if (this.cacheService != null)
                {
                    // The download is queued with the play intent for the service; nothing happens
                    // while the cache service is unbound.
                    this.cacheService.enqueueDownload(item.url, false, true, PendingIntent.getService(this, RequestCodes.next(), playIntent, 0));
                }
                return true;
            }
            case PlaylistAdapter.GROUP_DOWNLOAD:
            {
                // The cache actions go by the track URL and are skipped while the cache service is
                // unbound.
                if (this.cacheService != null)
                {
                    this.cacheService.download(item.url);
                }
                return true;
            }
            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
            {
                if (this.cacheService != null)
                {
                    this.cacheService.cancelDownload(item.url);
                }
                return true;
            }
            case PlaylistAdapter.GROUP_DELETE_DOWNLOAD:
            {
                if (this.cacheService != null)
                {
                    this.cacheService.deleteCachedFile(item.url);
                }
                return true;
            }
            case PlaylistAdapter.GROUP_PLAY:
            case PlaylistAdapter.GROUP_RESUME:
            {
                // Play and resume both go through playTrack for this index.
                this.playTrack(index);
                return true;
            }
            case PlaylistAdapter.GROUP_PAUSE:
            case PlaylistAdapter.GROUP_STOP:
            {
                if (currentTrack)
                {
                    // Pause or stop is sent only for the row that is playing; for other rows the
                    // choice does nothing.
                    this.sendToAudioService(menuItem.getGroupId() == PlaylistAdapter.GROUP_PAUSE ? AudioService.ACTION_PAUSE : AudioService.ACTION_STOP);
                }
                return true;
            }
            case PlaylistAdapter.GROUP_PLAY_FROM_START:
            {
                // The playing track is rewound; the saved position of any track is reset.
                if (currentTrack)
                {
                    this.audioService.seekTo(0);
                }
                if (this.cacheService != null)
                {
                    // The cache service's stored position for this URL is set to 0, and the rows
                    // are redrawn below.
                    this.cacheService.setProgress2(item.url, 0);
                }
                this.notifyListChanged();
                return true;
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    private boolean isTelephonyAvailable()
    {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as a phone; otherwise any phone type but PHONE_TYPE_NONE does.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 there was no WRITE_SETTINGS check: the permission is granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    private void clearPendingSound()
    {
        // -1 in both fields marks that no sound is pending.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Sets the track as the sound of the type once storage may be written, asking for the
     * permission first (the sound type is the request code).
     */
    private void requestStoragePermission(final int type, int trackIndex)
    {
        // The pending fields are set first, since a permission answer arrives later in a callback.
        this.pendingSoundType = type;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Already granted: the sound is set now and nothing stays pending.
            this.setAsSound(trackIndex, type);
            this.clearPendingSound();
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // After an earlier refusal the reason is shown first; OK asks again, any other button
            // clears the pending sound.
            this.showPermissionDialog(R.string.file_save_permission_request, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // The sound type doubles as the request code, e.g. TYPE_ALARM (4), and is
                        // matched against pendingSoundType in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Audio464920.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                    }
                    else
                    {
                        clearPendingSound();
                    }
                }
            });
        }
        else
        {
            // First request or a request the system will not explain: ask directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Asks the user to allow this app to modify the system settings; onActivityResult goes on.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        // Kept for onActivityResult, which resumes the same sound after the settings screen.
        this.pendingSoundType = type;
        this.pendingTrackIndex = trackIndex;

        this.showPermissionDialog(R.string.write_settings_permission_request, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // The settings screen opens for this package; its return is recognised by
                    // REQUEST_CODE_MANAGE_WRITE_SETTINGS.
                    startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                }
                else
                {
                    clearPendingSound();
                }
            }
        });
    }

    private void showPermissionDialog(int messageId, DialogInterface.OnClickListener clickListener)
    {
        // Both buttons share one listener that checks which was pressed; back or a tap outside
        // goes to the cancel listener, which also clears the pending sound.
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        clearPendingSound();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == this.pendingSoundType && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // A result for the pending type with the permission granted sets the sound; any other
            // result only clears the pending fields.
            this.setAsSound(this.pendingTrackIndex, this.pendingSoundType);
        }

        this.clearPendingSound();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS)
        {
            //Continue with the sound that needed the settings permission
            if (this.canWriteSettings() && this.pendingSoundType != -1)
            {
                // canWriteSettings is checked again rather than resultCode; when allowed, the
                // storage step follows for the same track.
                this.requestStoragePermission(this.pendingSoundType, this.pendingTrackIndex);
            }
            else
            {
                this.clearPendingSound();
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setAsSound(int trackIndex, int type)
    {
        // The index is checked again, since the list may have changed while permissions were
        // asked.
        AudioItem item = (this.playlist != null && this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null);
        String typeName = this.getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        // Checks run in order: mounted external storage, a valid item, not a live stream,
        // telephony for a ringtone; the first that fails shows its toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
        else if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else if (item.type.isLiveStream())
        {
            //A live stream cannot be used as a sound
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        }
        else if (type == RingtoneManager.TYPE_RINGTONE && this.isTelephonyAvailable() == false)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
        {
            // The service is given the item, the list's asset folder and the sound type to do the
            // setting.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
            intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, this.playlist.assetFolder);
            intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
            this.startService(intent);
        }
    }

    /**
     * Shows the live stream's status (or none, for null or IcecastMetadata.empty()) in dialog 2.
     * Called by MetadataResultListener, possibly off the main thread, so the dialog work is posted.
     */
    void showTrackInfo(final AudioItem item, final IcecastMetadata metadata)
    {
        // The fields are cleared at once on the calling thread; the dialog work waits for the main
        // thread.
        this.metadataTask = null;
        this.pendingItem = null;
        this.handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // The progress dialog is removed, not just dismissed, so the next request builds
                // it afresh.
                removeDialog(PROGRESS_DIALOG);

                trackTitle = item.title;
                trackShoutcast = "";
                // IcecastMetadata.empty() is compared by reference: only that object means no status.
                if (metadata != null && metadata != IcecastMetadata.empty())
                {
                    String nl = System.getProperty("line.separator");
                    // With a song title, the title shows the item title, a blank line and the song
                    // title.
                    if (metadata.getSongTitle().length() > 0)
                    {
                        trackTitle = item.title + nl + nl + metadata.getSongTitle();
                    }

                    // The status block lists online state, current and unique listeners, peak,
                    // maximum and bitrate, one per line; streamStatus 0 reads as offline.
                    trackShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                     getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                     getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                     getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                     getString(R.string.metadata_bitrate, metadata.bitrate);
                }

                // Streams have no artist, album or year here, so those rows are emptied and
                // hidden.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                // A new info starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a later prepare does not refill
                        // the dialog and a recreation no longer counts it as showing.
                        showingTrackInfo = false;
                    }
                };

                // A new dialog replaces the stored view, which onPrepareDialog and
                // onSaveInstanceState read.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, closeListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case PROGRESS_DIALOG:
            {
                // Back on this dialog cancels a running fetch and removes the dialog so it is
                // built again next time.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // With no task running, e.g. after the error path, the cancel does nothing
                        // more.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Info is filled only while showingTrackInfo is set, from the fields, so a dialog restored
        // after recreation shows the same text.
        if (id == TRACK_INFO_DIALOG && this.showingTrackInfo)
        {
            // A missing or empty title shows the no-title placeholder.
            this.setText(this.trackInfoView, R.id.title_text, this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
            this.showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackArtist);
            this.showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackAlbum);
            this.showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackYear);
            this.showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackShoutcast);
            this.showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackDescription);

            // The scroll waits until the texts are laid out; earlier it would be clamped.
            final View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            scroller.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    scroller.scrollTo(0, trackInfoScrollY);
                }
            });
        }
        else if (id == PROGRESS_DIALOG)
        {
            // Each preparation of the progress dialog starts one fetch; the kind of pendingItem
            // picks how.
            final AudioItem item = this.pendingItem;
            if (item == null)
            {
                // Posted, because the dialog is not removed while it is being prepared.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
            //The stream's status page for a live stream, the embedded tags for a file
            else if (item.type.isLiveStream())
            {
                //A status page that could not be read is not fetched again
                if (item.url != null && item.url.equals(this.lastBadUrl) == false)
                {
                    // The status page is fetched from the stream URL; the listener passes the
                    // result on to showTrackInfo.
                    MetadataFetchTask task = new MetadataFetchTask(new MetadataResultListener(this, item));
                    this.metadataTask = task;
                    task.execute(item.url);
                }
                else
                {
                    // A missing URL or one that failed before shows the info without status, since
                    // empty() is the no-status marker.
                    this.showTrackInfo(item, IcecastMetadata.empty());
                }
            }
            else if (item.isAsset())
            {
                // Bundled files are opened with AssetManager.openFd, and the task closes the
                // descriptor after reading.
                AssetFetchTask task = new AssetFetchTask(new TrackInfoLoadCallback(this, item));
                this.metadataTask = task;
                String folder = this.playlist.assetFolder;
                try
                {
                    // The path is the asset folder, a slash and the item URL, or the URL alone
                    // when the folder is empty, e.g. folder a and URL b.mp3 give a/b.mp3.
                    task.execute(this.getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url));
                }
                catch (IOException e)
                {
                    // Without tags the dialog shows the item's own title and description.
                    this.metadataTask = null;
                    this.pendingItem = null;
                    this.handler.post(new ShowTrackInfoRunnable(this, item));
                }
            }
            else
            {
                // Any other file or stream goes to StreamFetchTask with the same callback type as
                // assets.
                StreamFetchTask task = new StreamFetchTask(new TrackInfoLoadCallback(this, item));
                this.metadataTask = task;
                task.execute(item.url);
            }
        }
    }

    private void setText(View parent, int viewId, String text)
    {
        ((TextView) parent.findViewById(viewId)).setText(text);
    }

    /**
     * Shows a row of the track info dialog with its text, or hides it when the text is empty.
     */
    private void showInfoRow(int headingId, int lineId, int textId, String text)
    {
        // An empty text hides heading, line and text together, e.g. for a stream the artist, album
        // and year rows.
        int visibility = (text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        this.trackInfoView.findViewById(textId).setVisibility(visibility);
        this.setText(this.trackInfoView, textId, text);
    }

    /**
     * Receives the state broadcasts of the audio service and updates the music controls.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts about another screen's playlist are ignored.
            if (isPlayingCurrentPlaylist() == false)
            {
                return;
            }

            String action = intent.getAction();
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action))
            {
                updatePlaybackUi();
            }
            else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action))
            {
                // The position comes from the broadcast, 0 when the extra is missing.
                showPosition(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
            }
            else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // An empty now-playing text shows the no-track placeholder.
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            }
            else if (AudioService.BROADCAST_ERROR.equals(action))
            {
                // The error replaces the title and stays, since updatePlaybackUi only replaces the
                // placeholder.
                setTrackTitle(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }
    };

    /**
     * Receives the results of the playlist manager.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The result name after the manager's broadcast prefix, e.g. PLAYLIST_LOADED; the
            // prefix must match the filter built in onStart.
            String action = intent.getAction().substring((Audio464920_PlaylistManager.getActionPrefix() + "broadcast.").length());
            if ("PLAYLIST_LOADED".equals(action))
            {
                // The loaded list is the manager's current playlist object; showPlaylist applies
                // the stored modes to it.
                showPlaylist(Audio464920_PlaylistManager.getCurrentPlaylist());
            }
            else if ("PLAYLIST_NOT_LOADED".equals(action))
            {
                //The saved playlist was missing or too old - expand it
                expandPlaylist();
            }
            else if ("PLAYLIST_EXPANDED".equals(action))
            {
                showPlaylist(Audio464920_PlaylistManager.getCurrentPlaylist());
                hideRefreshProgress();
            }
            else if ("ERROR".equals(action))
            {
                // Only a failed or cancelled expansion ends the refresh progress.
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status) || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status))
                {
                    hideRefreshProgress();
                }
            }
        }
    };

    private final ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service comes from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // The sync runs first so updatePlaybackUi sees whether this list is the one playing.
            syncServicePlaylist();
            updatePlaybackUi();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only a lost connection calls this; unbinding in onStop does not.
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            // The shared cache file is selected before this screen's states are merged into it.
            cacheService.selectFile("audio_cache.dat");
            // loadIfAvailable is given this screen's own cache file name, after the shared file is
            // selected.
            cacheService.loadIfAvailable("Audio464920_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Cleared only on a lost connection; the cache actions check it for null.
            cacheService = null;
        }
    };
}
