package com.cysalio.saad.lamjarred.arabicsong;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalio.saad.lamjarred.arabicsong.CacheItem.CacheState;
import com.cysalio.saad.lamjarred.arabicsong.Playlist.AdvanceReason;
import com.cysalio.saad.lamjarred.arabicsong.Playlist.Builder;
import com.cysalio.saad.lamjarred.arabicsong.Playlist.PlaylistLoadMode;
import com.cysalio.saad.lamjarred.arabicsong.Playlist.PlaylistMode;
import com.cysalio.saad.lamjarred.arabicsong.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio464917 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnContextItemListener
{
    /**
     * One file name is used for load, save and expand requests and for the playlist manager's load
     * intent, so a playlist saved by one request is the one found by the next.
     */
    private static final String PLAYLIST_MANAGER_STATE_FILENAME = "Audio464917_playlist.json";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity asks the same checker; isParentReachable passes
     * it this activity and the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio464917_activity_title);
    }

    /**
     * Both buttons are looked up lazily and cached; updatePlayPauseButtons keeps exactly one of
     * them visible, the pause button only while the service plays this playlist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background colour from onToolbarSwatchReady, applied to the music controls bar; stays 0
     * until a swatch with a background other than -1 arrives.
     */
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across rotation and compared with the no-track string by the receivers and updatePlaybackUi.
     */
    private String statusText;
    /**
     * Default tint replaced by applyColorTheme; primaryColor tints the active controls and
     * secondaryColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * The list on screen. It is replaced by the builder result in onCreate, by the playlist
     * manager's current list on load or expand, and by the service's own list object when both
     * match at bind time.
     */
    private Playlist playlist;

    /**
     * Set in onServiceConnected from the binder and dropped in onDestroy; it may be null at any
     * time before binding, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection is made; cacheBound holds the result of bindService so onStop
     * unbinds only what was bound.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so one start registers each at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache states with files on disk and the player; started on
     * each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate which context-menu entries onCreateTrackContextMenu adds and which ones
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Content of the track info dialog: written by loadTrackInfo, read by onPrepareDialog and
     * saved in the instance-state bundle so an open dialog is refilled after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up; non-null at save time
     * means onCreate treats track info as being restored.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task for the track info; cancelled in onDestroy or when the progress dialog is
     * cancelled, and cleared by loadTrackInfo when a result arrives.
     */
    MetadataTask metadataLoadTask;
    /**
     * When a live stream's URL equals this value, onPrepareDialog skips the status page fetch.
     * Volatile, so a write by one thread is visible to others.
     */
    volatile String lastBadUrl;
    /**
     * True when the list must be produced by the playlist manager rather than built from
     * resources; it decides the load in onCreate, the save in onStop and the status check in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available; cleared
     * after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    /**
     * -1 means not chosen yet; onCreate fills it with the default index, and it picks the channel
     * name used when share text has nothing else to say.
     */
    private int languageIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reference to a menu item so its progress can be shown while the playlist is refreshed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu then shows the progress. Saved across rotation.
     */
    private boolean startProgressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set from playlistExpandable.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is shown; its OK button and its cancel listener clear it.
     * Saved so the dialog state is known after rotation.
     */
    boolean trackInfoShowing;

    /**
     * Request code and track index of a ringtone, notification or alarm action that waits for a
     * permission; -1 means none. They survive the trip to the settings screen and are reset after
     * every outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from preferences in onStart; STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    /**
     * Each code serves both as the permission request code and as the choice of which sound type
     * setAsSound applies.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending sound request.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Cleared when the cache service disconnects.
     */
    private ActionController pendingCacheTask;
    /**
     * One Toast is created on first use and reused by showToast for every later message.
     */
    private Toast toast = null;

    //Music Controls
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * blinkVisible flips on each blink tick; handler posts work to the thread that created the
     * activity.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra; -1 means none, and it is reset
     * to -1 once it has been handled.
     */
    private int autoPlayTrack = -1;
    private int lastRotationValue = -1;

    /**
     * Each tick sets the current-time label from blinkVisible and then flips the flag; since it
     * starts false, the first tick hides the label. It runs while paused and is stopped by
     * resetTimeBlink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is found lazily by setCurrentTimeText, so it may still be null when a tick
            // runs.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; all three receivers are registered with this
        // manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio464917_activity_title);

        // The stub may be absent from the layout, so the controls are optional; -1 is View.NO_ID,
        // so the inflated root keeps the id from its own layout instead of taking one from the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and wired only when present, since the stub may not have
        // produced it.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // Turns true when a track was still being fetched at save time; together with
        // trackInfoShowing it picks the maximum playlist age below.
        boolean showTrackInfo = false;

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Only the first creation picks the default channel language.
        if (languageIndex == -1)
        {
            languageIndex = ChannelNames.getDefaultIndex(this);
        }

        // If provided, use the saved state from the bundle
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState or the value is lost
            // across rotation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once, before any service state is known; setTrackTitle
            // also stores it back into statusText.
            if (statusText != null)
            {
                this.setTrackTitle(statusText);
            }

            // These flags are restored before the busy check below; when the manager is busy the
            // saved playlistExpandable is kept as is.
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //Check the Extras
        final Intent startingIntent = this.getIntent();
        if (startingIntent != null)
        {
            //Should we auto play a song?
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);

            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is off unless something sets it later.
        this.autoPlayPending = false;

        //Check to see if the PlaylistManager is not busy
        if (Audio464917_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            //Is the playlist expandable (true) or is it built from the static resources (false)?
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio464917_track_types, R.array.Audio464917_track_files);

            // An expandable list is requested from the playlist manager; its answer arrives later
            // as a broadcast to PlaylistManagerReceiver.
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                //Only honour the maximum age when no track info is being restored
                if (this.trackInfoShowing == false && showTrackInfo == false)
                {
                    // 86400000 ms is 24 hours, so a saved list older than one day is not loaded;
                    // the manager then answers with PLAYLIST_NOT_LOADED and the receiver starts an
                    // expand.
                    this.requestPlaylistLoad(86400000L);
                }
                else
                {
                    // 0 is sent in place of the one-day limit; what the manager does with 0 is
                    // decided on its side.
                    this.requestPlaylistLoad(0);
                }
            }
            else
            {
                // A static list is built synchronously from the four parallel resource arrays,
                // with the same id that expandPlaylist gives its playlist and the modes stored in
                // preferences.
                Builder builder = new Builder(this);
                builder.id = "Audio464917/playlist_892063_245788_464917";
                builder = builder.fromResources(this, R.array.Audio464917_track_files, R.array.Audio464917_track_titles, R.array.Audio464917_track_descriptions, R.array.Audio464917_track_types);
                builder.loadMode = PlaylistLoadMode.AUTOMATIC;
                builder.playlistMode = this.getPlaylistMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                // The static list is shown at once without a round trip through the playlist
                // manager.
                this.updateAdapter();
            }
        }
        else
        {
            // While the manager is busy the list will arrive by broadcast; on a fresh start there
            // is no bundle, so both flags are computed here.
            if (savedInstanceState == null)
            {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio464917_track_types, R.array.Audio464917_track_files);
            }
            // Only an expand shows the refresh progress; a load in progress does not.
            if (Audio464917_PlaylistManager.isExpanding(this))
            {
                this.showRefreshProgress();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Ads
        LinearLayout container = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdController.loadBanner(this, container);

        // The display rotation at creation time is recorded in lastRotationValue.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotationValue = display.getRotation();
        }

        // -1 tells applyColorTheme to read the foreground colour from the toolbar theme.
        this.applyColorTheme(-1);
    }

    /**
     * Resolves the primary and secondary colours and tints every control with them; fg of -1 means
     * read the primary colour from the toolbar theme, any other value is used as given.
     */
    private void applyColorTheme(int fg)
    {
        if (fg == -1)
        {
            int bgThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // 0 means the theme attribute did not resolve, so the current primary colour is kept.
            if (bgThemeResId != 0)
            {
                // The primary colour is the text colour of the toolbar theme so the icons
                // contrast with its background.
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, bgThemeResId));
            }
        }
        else
        {
            this.primaryColor = fg;
        }

        // The secondary colour starts equal to the primary one and is only replaced when the theme
        // resolves.
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            // The secondary colour is the theme's accent colour (else the primary one) and marks
            // inactive shuffle and repeat indicators.
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, themeResId), this.primaryColor);
        }

        ImageView icon = (ImageView) this.findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(this.primaryColor);
        }

        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(this.primaryColor);
        }

        icon = (ImageView) this.findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Only the shuffle and repeat indicators use the secondary colour; update*Indicator later
        // switches them to the primary colour when their mode is on.
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int fg)
    {
        // A background of -1 leaves the controls bar as it is; the foreground is passed on, where
        // -1 again means read it from the theme.
        if (bg != -1)
        {
            this.toolbarColor = bg;

            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(fg);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on every start, so a change made in preferences applies after returning to
        // this screen.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind only when neither bound nor waiting for a connection; onStop clears both flags so
        // the next start binds again.
        if (this.serviceBound == false && this.bindRequested == false)
        {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; binding does not run its
            // onStartCommand, so the action and extra here only form the intent used to bind.
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the playback service; once connected it syncs the rows.
        if (this.cacheBound == false)
        {
            // cacheBound takes the result of bindService, so a failed bind leaves it false and
            // onStop does not try to unbind.
            this.cacheBound = bindService(new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every action that AudioServiceReceiver handles.
        if (this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.broadcast.STATE_CHANGED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.ERROR");
            // Intents delivered to these receivers must carry the default category, which the
            // filters require.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            // Both ringtone service outcomes are routed to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null)
        {
            // Every playlist manager outcome, including the save and error broadcasts, reaches
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // If the service is not connected yet this shows the no-track state; onServiceConnected
        // calls it again once the service is available.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        //If this is a refreshable playlist then check to see if the PlaylistManager has updated it
        if (this.playlistExpandable)
        {
            AdController.refresh();

            // EXPANDED starts another expand; SAVED loads the saved file with the one-day limit;
            // other statuses change nothing here.
            PlaylistStatus status = Audio464917_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and player state are saved on every pause, so they are ready for
        // updateAdapter when the list is shown again.
        this.savePlaybackState();
        this.retained = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        //Ads
        LinearLayout container = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Loads the banner into the same container used in onCreate.
        AdController.loadBanner(this, container);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // No save is requested while the manager is still saving or expanding, so two writes to
        // the same file are not started together.
        if (this.playlistExpandable && Audio464917_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            this.savePlaylist();
        }

        // cancel(true) may also interrupt the worker; doInBackground checks isCancelled before
        // each item, and onPostExecute does not redraw after cancellation.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both binding flags are cleared together so the next onStart binds again; a bind still
        // waiting for onServiceConnected is released too.
        if (this.serviceBound || this.bindRequested)
        {
            this.unbindService(this.playbackConnection);

            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one next time.
        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again next time; updatePlaybackUi
        // re-finds the seek bar on each call.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh item and forgets any pending progress request.
        this.hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // The fetch task and its pending track are cleared together so neither outlives the
        // activity.
        if (this.metadataLoadTask != null)
        {
            this.metadataLoadTask.cancel(true);
            this.metadataLoadTask = null;
        }

        this.pendingTrack = null;

        // The service itself was already unbound in onStop; only the reference is dropped here.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is cleared again in the next onPause.
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a track still being fetched is stored, so onCreate reads null under this key
        // otherwise.
        if (this.pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadUrl);

        //Show when rotated
        savedInstanceState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is taken from the live dialog; when the dialog or its scroll view is
        // missing the key is not written and onCreate falls back to 0.
        if (this.trackInfoShowing && this.trackInfoView != null)
        {
            final View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // The title text is restored first in onCreate, before the service reports anything.
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the playlist manager to expand the playlist and save it after expanding.
     */
    private void expandPlaylist()
    {
        // Sent with the application context. The playlist built here has only an id and modes; the
        // manager gets the resource array ids through the extras, fills the list, saves it and
        // broadcasts PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio464917_PlaylistManager.class);

        Builder builder = new Builder(this);
        builder.id = "Audio464917/playlist_892063_245788_464917";
        builder.loadMode = PlaylistLoadMode.AUTOMATIC;
        builder.playlistMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        // Set before the service is started so the manager finds this playlist as its current one
        // when the intent is handled.
        Audio464917_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio464917_track_files);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio464917_track_titles);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio464917_track_descriptions);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio464917_track_types);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_STATE_FILENAME);
        // Asks the manager to write the expanded list to the same file that requestPlaylistLoad
        // reads.
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Shows the spinner now, or as soon as the refresh menu item exists.
        this.showRefreshProgress();
    }

    /**
     * Called when a new playlist is available to be displayed in the user interface.
     * As well, it will start playing the requested track if the service is idle
     * or paused on another playlist.
     */
    private void updateAdapter()
    {
        // Nothing to show into before the recycler exists.
        if (this.recyclerView == null)
        {
            return;
        }

        // The adapter is created once; later lists are swapped into the same adapter.
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio464917));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls back to the row stored as "listIndex" by savePlaybackState, or to row 0 when
        // nothing was saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both the list and the service; when the service is missing,
        // onServiceConnected handles autoplay later.
        if (this.playlist != null && this.audioService != null)
        {
            // A requested track wins over autoPlayPending. It is played only when the service is
            // stopped, or paused on another playlist, so current playback is never interrupted; in
            // both cases the request is consumed.
            if (this.autoPlayTrack >= 0)
            {
                boolean playingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Example: service paused on this same list gives isPaused true and
                // playingCurrentPlaylist true, so nothing is played and the paused track stays.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && playingCurrentPlaylist == false))
                {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending)
            {
                boolean playingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && playingCurrentPlaylist == false))
                {
                    this.playTrack(0);
                }
            }
            else
            {
                // No autoplay request at all: autoPlayPending is left untouched.
                return;
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Selected a track to play from the list.
     */
    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions come from rows no longer bound to an item and are ignored.
        if (position < 0)
        {
            return;
        }

        this.playTrack(position);
        Audio464917.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves this list's current index first, so even without a service the chosen row is marked;
     * then hands the list to the service, zeroes the resume position, turns off auto-resume and
     * starts the play action for that index.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so the index is in the adapter's order.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        // Without an item or a service only the current index has changed.
        if (item == null || this.audioService == null)
        {
            return;
        }

        this.audioService.setPlaylist(this.playlist);
        this.audioService.resumePosition = 0;
        this.audioService.setAutoResume(false);

        //Tell the service to begin preparation
        Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        startIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", index);
        // Starting the service, not only binding it, keeps playback running after this activity
        // unbinds.
        this.startService(startIntent);

        // A null title view makes updatePlaybackUi replace the title with the service's
        // now-playing text.
        this.trackTitleView = null;

        // When not bound yet, the same intent is used to bind; the UI update then happens in
        // onServiceConnected.
        if (this.serviceBound == false)
        {
            this.bindRequested = true;
            this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        this.updatePlaybackUi();
    }

    /**
     * Shuffle and repeat choices live in this named preferences file so they outlast the activity;
     * get*Mode reads them back on every call.
     */
    private SharedPreferences getModePreferences()
    {
        return this.getSharedPreferences("com.cysalio.saad.lamjarred.arabicsong.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the shown list and the indicator, persists it and
     * optionally shows a toast; a null or empty message shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call reads the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the shown list and to the service's list, updates the indicator,
     * persists it and optionally shows a toast.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage)
    {
        if (this.playlist != null)
        {
            this.playlist.playlistMode = playlistMode;

            if (playlistMode == PlaylistMode.SHUFFLE)
            {
                // The shown list is reshuffled each time shuffle is chosen.
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = playlistMode;

            // The service's list is shuffled only when its order differs from the shown list, or
            // there is no shown list; when the service holds the same list object, it was just
            // shuffled above and is not shuffled twice.
            if (playlistMode == PlaylistMode.SHUFFLE && (this.playlist != null ? servicePlaylist.hasSameOrder(this.playlist) == false : true))
            {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    private RepeatMode getRepeatMode()
    {
        // Preferences are read on every call, so the stored choice wins over the playlist and the
        // service.
        RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant. With default preferences the result is never null, so the fallbacks below
            // run only if getModePreferences returns null.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null;

        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistMode; with preferences present the result is never null, so the fallbacks
            // run only without preferences.
            playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null)
        {
            if (this.playlist != null)
            {
                playlistMode = this.playlist.playlistMode;
            }
            else if (this.audioService != null)
            {
                playlistMode = this.audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Saves the list position and the playlist state so they can be restored later.
     */
    private void savePlaybackState()
    {
        // Without a layout manager nothing is saved, not even the player state.
        if (this.layoutManager != null)
        {
            int currentItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            if (currentItem == -1)
            {
                currentItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentItem);

                    if (this.playlist != null)
                    {
                        // The player state name and current index are stored next to the list
                        // position in this activity's own preferences.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced onto the toolbar with its own icon.
        if (this.shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; its reference lets
        // showRefreshProgress expand it, and a progress request made before the menu existed is
        // carried out now.
        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending)
            {
                this.showRefreshProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Any mode other than SEQUENTIAL checks the "on" entry of the shuffle submenu.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                MenuItem subItem = null;
                if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    subItem = sub.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    subItem = sub.findItem(R.id.shuffle_mode_on);
                }

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any mode not listed below check the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                item = sub.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle cases leave handled false, so after changing the mode the item still goes to
        // the superclass and its result is returned.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes need a shown list; without one the item is passed on unhandled.
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.goto_current_track:
            {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share:
            {
                String listeningTo = "";
                // Share text prefers the service's track: its now-playing text, unless empty or
                // the no-track placeholder, then a space and the track URL when shareable.
                // Example: text "Song" gives the listening_to string of "Song", followed by a
                // space and the URL.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && trackName.equals(this.getString(R.string.no_track)) == false)
                    {
                        listeningTo = this.getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUrl())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        listeningTo += currentTrack.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    listeningTo = describeItem(this.playlist.getCurrentItem());
                }

                // When neither source produced text, the channel name fills the listening_to
                // string.
                if (listeningTo.length() == 0)
                {
                    //Request the Channel Name
                    listeningTo = this.getString(R.string.listening_to, ChannelNames.getName(this, languageIndex));
                }

                //Create the intent to share
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    // The stop action is sent to the service class itself, so it applies to
                    // whatever is playing.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first, so updateAdapter scrolls back to it when the
                // refreshed list arrives.
                this.savePlaybackState();
                this.expandPlaylist();

                Audio464917.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (handled == false)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False when the service or the list is missing, and when the service holds a list that
        // does not match this one.
        return (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id;
     * onContextItemSelected decodes both. All order values are 0, so entries appear in the order
     * they are added.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions get no entries at all.
        if (this.playlist == null || this.playlist.isValidIndex(position) == false)
        {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP, position, TRACK_INFO_ORDER, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone radio; isTelephonyAvailable reports false only for
        // PHONE_TYPE_NONE.
        if (ringtoneEnabled && this.isTelephonyAvailable())
        {
            menu.add(RINGTONE_GROUP, position, RINGTONE_ORDER, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(NOTIFICATION_GROUP, position, NOTIFICATION_ORDER, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(ALARM_GROUP, position, ALARM_ORDER, R.string.audio_context_menu_alarm_sound);
        }

        if (shareItemEnabled)
        {
            menu.add(SHARE_GROUP, position, SHARE_ORDER, R.string.audio_context_menu_share);
        }
    }

    /** Constant for context menu order value. */
    private static final int RINGTONE_ORDER = 0;

    /** Constant for context menu order value. */
    private static final int NOTIFICATION_ORDER = 0;

    /** Constant for context menu order value. */
    private static final int ALARM_ORDER = 0;

    /** Constant for context menu order value. */
    private static final int SHARE_ORDER = 0;

    /** Constant for TrackInfo group. */
    private static final int TRACK_INFO_GROUP = 6;

    /** Constant for TrackInfo order value. */
    private static final int TRACK_INFO_ORDER = 0;

    /** Constant for Ringtone group. */
    private static final int RINGTONE_GROUP = 1;

    /** Constant for Notification group. */
    private static final int NOTIFICATION_GROUP = 2;

    /** Constant for Alarm group. */
    private static final int ALARM_GROUP = 3;

    /** Constant for Share group. */
    private static final int SHARE_GROUP = 4;

    /** Constant for value when no position is passed in the item id. */
    private static final int NO_POSITION = -1;

    /** Constant for the download-and-play group. */
    private static final int TRACK_CACHE_GROUP = 11;

    /** Constant for the track download group. */
    private static final int TRACK_DOWNLOAD_GROUP = 12;

    /** Constant for the download cancel group. */
    private static final int TRACK_DOWNLOAD_CANCELED_GROUP = 13;

    /** Constant for the track play group. */
    private static final int TRACK_PLAY_GROUP = 14;

    /** Constant for the track resume group. */
    private static final int TRACK_RESUME_GROUP = 15;

    /** Constant for the track pause group. */
    private static final int TRACK_PAUSE_GROUP = 16;

    /** Constant for the track stop group. */
    private static final int TRACK_STOP_GROUP = 17;

    /** Constant for the track restart group. */
    private static final int TRACK_RESTART_GROUP = 18;

    /** Constant for the download delete group. */
    private static final int TRACK_DELETE_DOWNLOAD_GROUP = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Entries added elsewhere with NO_POSITION as their id go straight to the superclass.
        int index = item.getItemId();
        if (index == NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Only the track is recorded here; showDialog calls onPrepareDialog, which starts the
            // fetch for pendingTrack.
            case TRACK_INFO_GROUP:
            {
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        this.showDialog(PROGRESS_DIALOG);
                    }
                }

                return true;
            }
            // Play and resume both go through playTrack, which zeroes the resume position, so both
            // start from the beginning of the track.
            case TRACK_PLAY_GROUP:
            case TRACK_RESUME_GROUP:
            {
                this.playTrack(index);
                Audio464917.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case TRACK_PAUSE_GROUP:
            {
                // Pausing acts only when the row is the current track of the list the service is
                // playing; otherwise the entry is consumed silently.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

                return true;
            }
            case TRACK_STOP_GROUP:
            {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                return true;
            }
            // Restart seeks to 0 when the row is playing in the service, and resets the cached
            // progress when the cache is bound; a row that is not playing needs the cache service
            // or nothing changes.
            case TRACK_RESTART_GROUP:
            {
                if (this.audioService != null && this.playlist != null)
                {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress2(this.playlist.getItemUrl(index), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setProgress2(this.playlist.getItemUrl(index), 0);
                        changed = true;
                    }

                    // The rows are redrawn only when a seek or progress reset happened.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
            case TRACK_DELETE_DOWNLOAD_GROUP:
            {
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null)
                    {
                        // The bound cache service is called directly; otherwise the delete goes as
                        // an intent with the URL in FROM_URI.
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(track.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", track.url);
                            this.startService(deleteIntent);
                        }
                    }
                }

                return true;
            }
            case TRACK_DOWNLOAD_GROUP:
            {
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(index);
                    // Only downloadable, non-live tracks can be downloaded; other rows consume the
                    // entry without effect.
                    if (track != null && track.isDownloadable() && track.type.isLiveStream() == false)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.download(track.url);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }

                return true;
            }
            case TRACK_DOWNLOAD_CANCELED_GROUP:
            {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null)
                    {
                        this.cacheService.cancelDownload(track.url);
                    }
                }
                return true;
            }
            // Download-and-play: a PendingIntent that starts the service's PLAY action for this
            // index is handed to the cache service, so playback can start after the download
            // finishes even with this activity gone.
            case TRACK_CACHE_GROUP:
            {
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null && track.isDownloadable() && track.type.isLiveStream() == false)
                    {
                        // Two separate RequestCodes.next calls give the two PendingIntents
                        // distinct request codes, so they are kept apart instead of being matched
                        // as one.
                        int requestCode = RequestCodes.next();
                        Playlist current = this.playlist;
                        String title = track.title;

                        //Intent that plays the track once the download has finished
                        Intent playIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
                        if (current != null)
                        {
                            // The playlist id and manager prefix let the service identify the
                            // list; the nested load PendingIntent lets it reload the saved list
                            // from PLAYLIST_MANAGER_STATE_FILENAME.
                            playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_MANAGER_PREFIX", Audio464917_PlaylistManager.getActionPrefix());
                        // The title extra is added only when the title has text.
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio464917_PlaylistManager.createLoadIntent(this, PLAYLIST_MANAGER_STATE_FILENAME);
                        playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null)
                        {
                            if (this.cacheService != null)
                            {
                                // The arguments are the URL, false, true and the play intent; the
                                // intent fallback sends AUTOPLAY true with the same PendingIntent.
                                this.cacheService.enqueueDownload(track.url, false, true, pi);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY_INTENT", pi);
                                this.startService(downloadIntent);
                            }

                            Audio464917.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            }
            // When settings can be written the storage permission is checked next; otherwise the
            // write-settings screen comes first and onActivityResult continues to the storage
            // step.
            case RINGTONE_GROUP:
            {
                if (ringtoneEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    }
                    else
                    {
                        this.requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, index);
                    }
                }

                return true;
            }
            case NOTIFICATION_GROUP:
            {
                if (notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                    }
                    else
                    {
                        this.requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                    }
                }

                return true;
            }
            case ALARM_GROUP:
            {
                if (alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.requestStoragePermission(PERMISSION_REQUEST_SET_ALARM, index);
                    }
                    else
                    {
                        this.requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, index);
                    }
                }

                return true;
            }
            case SHARE_GROUP:
            {
                // Builds a plain-text share of one row; a missing row or list shows an error toast
                // instead.
                if (shareItemEnabled)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null)
                        {
                            String listeningTo = describeItem(track);
                            if (listeningTo.length() == 0)
                            {
                                //Request the Channel Name
                                listeningTo = this.getString(R.string.listening_to, ChannelNames.getName(this, languageIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                    }
                }

                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending action, then sets the sound at once when storage permission is held;
     * otherwise it asks, after a rationale dialog when the system says one should be shown. The
     * answer arrives in onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // Declining clears the pending action so a later result cannot apply
                            // it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored request code, which equals requestCode unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio464917.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // With permission already held, the request code picks the sound type; codes not
            // listed set nothing.
            switch (requestCode)
            {
                case PERMISSION_REQUEST_SET_RINGTONE:
                {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM:
                {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The pending action is cleared after acting, so it cannot run twice.
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The track index comes from the field, since a permission result carries only
                    // the request code.
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case PERMISSION_REQUEST_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after every result, including codes passed to the superclass.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Records the pending action and shows a dialog; OK opens the system write-settings screen for
     * this package, whose return is handled in onActivityResult, while cancel or back clear the
     * pending action.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        //Open the App Settings for the user to allow writing settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.cysalio.saad.lamjarred.arabicsong"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Before API 23 (M) there is no runtime check for writing settings, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Clears the finished fetch and the pending track at once, then posts the dialog update to the
     * handler's thread: the progress dialog is removed, the info fields filled and the info dialog
     * shown.
     */
    void loadTrackInfo(final AudioItem item, final IcecastMetadata metadata)
    {
        this.metadataLoadTask = null;
        this.pendingTrack = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the managed dialog, so a later showDialog builds a
                    // fresh one.
                    removeDialog(PROGRESS_DIALOG);

                    // IcecastMetadata.empty() is compared by reference, so only that exact object is
                    // treated as no metadata.
                    if (metadata != null && metadata != IcecastMetadata.empty())
                    {
                        // On Android the separator is "\n".
                        String nl = System.getProperty("line.separator");
                        // Example: title "Radio" and song "Tune" give "Radio", a blank line, then
                        // "Tune"; an empty song title leaves only the track title.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any nonzero streamStatus counts as online; the remaining lines list
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                             getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                             getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                             getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                             getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // only title, status and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top instead of at a restored scroll offset.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadUrl(item.url);
                }
            });
        }
    }

    /**
     * Example: lastBadUrl null and url "a" gives true; url equal to lastBadUrl gives false.
     */
    private boolean differsFromLastBadUrl(final String url)
    {
        // Returns true only for a non-null URL that differs from lastBadUrl. A null URL always
        // counts as not new.
        return (url != null && url.equals(this.lastBadUrl) == false);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refreshes their content
     * every time they are shown, and removeDialog forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag, so a rotation afterwards does
                                // not show the dialog again.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case PROGRESS_DIALOG:
            {
                // An indeterminate spinner; cancelling it stops the fetch.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // With no task running, cancelling only closes the spinner and leaves
                        // pendingTrack as it is.
                        if (metadataLoadTask != null)
                        {
                            metadataLoadTask.cancel(true);
                            metadataLoadTask = null;
                            pendingTrack = null;

                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown only when its value
     * has text and hidden with GONE otherwise; for the progress dialog, the fetch for pendingTrack
     * is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        //Update the Dialog with the current Values
        if (id == TRACK_INFO_DIALOG)
        {
            // Nothing is refreshed unless the dialog is marked showing and its view exists.
            if (this.trackInfoShowing && this.trackInfoView != null)
            {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // An empty or missing title shows the no-title placeholder.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        text.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        text.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Artist section; loadTrackInfo always empties it, so it shows only with a value
                // restored from the bundle.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album section, same visibility rule as the artist one.
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year section, same visibility rule.
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Stream status section; loadTrackInfo leaves it empty when no metadata was found.
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description section; only this one restores the saved scroll offset.
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        //Restore the scroll position once the text has been laid out
                        final ScrollView scroller = ((ScrollView) this.trackInfoView.findViewById(R.id.scrollview));
                        if (scroller != null)
                        {
                            scroller.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // trackInfoScrollY is read when the posted runnable runs, not
                                    // when it is posted.
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG)
        {
            // Without a pending track there is nothing to fetch and the error runnable is posted
            // instead.
            final AudioItem track = this.pendingTrack;
            if (track != null)
            {
                //Use the stream to get the shoutcast data but use the file to get embedded meta data
                if (track.type.isLiveStream())
                {
                    //Fetch the status page unless this URL is the last bad one, otherwise show the stream info without it
                    if (this.differsFromLastBadUrl(track.url))
                    {
                        // The URL goes to a status page fetch; its listener receives the result
                        // for this track.
                        this.pendingTrack = track;
                        MetadataFetchTask.ResultListener listener = new Audio464917_MetadataListener(this, track);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.metadataLoadTask = task;
                        task.execute(new String[]{track.url});
                    }
                    else
                    {
                        // A known bad URL skips the network and shows the info at once with empty
                        // metadata.
                        this.loadTrackInfo(track, IcecastMetadata.empty());
                    }
                }
                else
                {
                    // Non-live tracks read metadata from the audio file itself, through the same
                    // listener type.
                    this.pendingTrack = track;
                    TrackInfoCallback listener = new Audio464917_TrackInfoListener(this, track);

                    if (track.isAsset())
                    {
                        AssetFetchTask task = new AssetFetchTask(listener);
                        this.metadataLoadTask = task;
                        try
                        {
                            String filename = track.url;
                            // The playlist is still loading when a rotation restores this dialog.
                            String folder = playlist != null ? playlist.assetFolder : null;
                            // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the url as given.
                            if (folder != null && "".equals(folder) == false)
                            {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is missing.
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.metadataLoadTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null)
                            {
                                // On failure the fetch state is cleared and a fallback runnable
                                // for this track is posted.
                                this.handler.post(new Audio464917_TrackInfoFallback(this, track));
                            }
                        }
                        // Returning here keeps the URL fetch below from also starting for an asset
                        // track.
                        return;
                    }

                    // Other tracks are fetched by URL in the background.
                    StreamFetchTask task = new StreamFetchTask(listener);
                    this.metadataLoadTask = task;
                    task.execute(new String[]{track.url});
                }
            }
            else
            {
                //No pending track
                if (this.handler != null)
                {
                    this.handler.post(new Audio464917_TrackInfoError(this));
                }
            }
        }
    }

    /**
     * The result code is not consulted; permission is checked again directly, and a pending action
     * continues only when both its code and its index are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    //Continue with the request that needed the settings permission
                    if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1)
                    {
                        this.requestStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                    }
                }
                else
                {
                    this.pendingPermissionRequest = -1;
                    this.pendingTrackIndex = -1;
                }

                break;
            }
            default:
            {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isTelephonyAvailable()
    {
        // A missing manager counts as telephony available; only PHONE_TYPE_NONE reports false.
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks in order: external storage mounted, a list, a valid index, not a live stream, and a
     * phone radio for ringtones; each failure shows its own toast. On success the item, asset
     * folder and type go to SetRingtoneService.
     */
    private void setAsSound(int pendingTrackIndex, int type)
    {
        boolean isExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only storage is treated as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            isExternalStorageAvailable = true;
        }

        if (isExternalStorageAvailable)
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (this.playlist.isValidIndex(pendingTrackIndex))
                {
                    item = this.playlist.getItem(pendingTrackIndex);
                }

                if (item != null)
                {
                    //A live stream cannot be used as a sound
                    if (item.type.isLiveStream())
                    {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (isTelephonyAvailable() == false && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                    intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM:
            {
                return this.getString(R.string.alarm_sound);
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" using only the parts that have text, then appends a
     * space and the URL when shareable. Example: title "Song", album "Best", artist "Band" give
     * "Song (Best, Band)". Without a title the URL alone is used.
     */
    private String describeItem(AudioItem item)
    {
        String listeningTo = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With none of album, artist or year present, no parentheses are added.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasShareableUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }

                listeningTo = title;
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    listeningTo = item.url;
                }
            }
        }

        // The text is always wrapped in the listening_to string, even when empty, for example for
        // a null item.
        return this.getString(R.string.listening_to, listeningTo);
    }

    private void showRefreshProgress()
    {
        // Expanding the refresh item's action view shows its progress; without the item the
        // request is kept for onCreateOptionsMenu.
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.expandActionView();
            this.startProgressPending = false;
        }
        else
        {
            //Shown once the menu item is available
            this.startProgressPending = true;
        }
    }

    /**
     * Collapses the action view and drops any request still pending.
     */
    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.collapseActionView();
        }

        this.startProgressPending = false;
    }

    /**
     * Requests the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // maxAgeMillis is sent as the maximum age of the saved file in milliseconds, and 0 is
        // passed through as is.
        Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.action.LOAD", null, this, Audio464917_PlaylistManager.class);
        // The load reads the same file that expand and save write.
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", Audio464917.PLAYLIST_MANAGER_STATE_FILENAME);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The manager saves the list set as current, so it is set before the service is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.action.SAVE", null, this, Audio464917_PlaylistManager.class);
        saveIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", Audio464917.PLAYLIST_MANAGER_STATE_FILENAME);
        Audio464917_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Playing counts only while the service holds this list. Example: playing true but the service
     * holds another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean actuallyPlaying = (playing && this.isPlayingCurrentPlaylist());
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (actuallyPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (actuallyPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential and unknown modes show the shuffle icon in the secondary colour; shuffle keeps
     * the current drawable and only switches to the primary colour.
     */
    private void updateShuffleIndicator(PlaylistMode playlistMode)
    {
        ImageButton btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                {
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes use the plain icon in the secondary colour; ALL_TRACKS the plain icon
     * in the primary colour; ONE_TRACK the repeat-one icon in the primary colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both modes come from preferences, so the indicators show the stored choices.
     */
    private void updateModeIndicators()
    {
        this.updateShuffleIndicator(this.getPlaylistMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (this.timeTotalView == null)
        {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null)
        {
            this.timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (this.timeCurrentView == null)
        {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null)
        {
            this.timeCurrentView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title)
    {
        // Stored even when the view is missing, so the text is still saved and compared by the
        // receivers.
        this.statusText = title;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * True only with a bound cache, a non-empty argument and an existing file at the cache
     * service's path for it.
     */
    private boolean hasCacheFilePath(String url)
    {
        return (this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists());
    }

    /**
     * Also resets the current-time label to "0:00".
     */
    private void resetSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void resetTimeBlink()
    {
        // Runs only when both the blinker and the label exist.
        if (this.timeBlinker != null && this.timeCurrentView != null)
        {
            // The blinker is stopped and the label forced visible, so the time never stays
            // hidden after a blink.
            this.timeBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the service holds this list, enables the seek bar and fills its range, position, times
     * and title; otherwise disables and zeroes it, shows the no-track title and redraws the rows.
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on every call, since onStop drops the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack())
                {
                    // The seek bar range is the track duration, in the same units getPosition
                    // reports.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is taken from the service when the view is not cached, no title is
                    // known, or it shows the no-track placeholder; a title set by broadcasts is
                    // kept otherwise.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int curTime = this.audioService.getPosition();
                    // A position of -1 means unknown and shows 0:00; the same holds for a duration
                    // of -1.
                    if (curTime != -1)
                    {
                        this.seekBar.setProgress(curTime);
                        this.setCurrentTimeText(TimeFormatter.format(curTime));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1)
                    {
                        this.setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying())
                    {
                        // The first progress tick runs one second later and reschedules itself
                        // while playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on each call; only drags by the user seek, and only
                // while the service holds this list.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        //If user drags seek bar
                        if (fromTouch && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // The time label follows the drag even when no seek is sent.
                            setCurrentTimeText(TimeFormatter.format(progress));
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

                this.updatePlayPauseButtons((this.audioService.isPlaying()));
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");

                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick copies the service position to the seek bar and label, then schedules the next
     * tick one second later only while playing; a missing seek bar or service ends the chain.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                final int position = audioService.getPosition();
                // -1 means the position is unknown, so the label shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    //Update once a second
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onClick(View view)
    {
        // A null view is ignored.
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            //Tell the Audio service to play the current item
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;

                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Plays the list's current index, or index 0 without a list; the resume position
                // is zeroed first so playback starts from the start.
                startIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
                this.startService(startIntent);

                Audio464917.getEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
        }
        else if (viewId == R.id.pause)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
        }
        else if (viewId == R.id.stop)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service plays this list it moves to the previous track; otherwise only the
            // shown list's index moves and the rows are redrawn.
            if (this.isPlayingCurrentPlaylist())
            {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }
        else if (viewId == R.id.next)
        {
            // Same split as previous: the service advances when it plays this list, else the list
            // advances with AdvanceReason.MANUAL.
            if (this.isPlayingCurrentPlaylist())
            {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.next(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            boolean sequential = (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL);
            if (sequential)
            {
                this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

            return;
        }
        else if (viewId == R.id.indicator_repeat)
        {
            //Cycle through the modes: off, one track, all tracks
            RepeatMode repeatMode = this.getRepeatMode();
            // Order of the cycle: OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
            switch (repeatMode)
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
                case ALL_TRACKS:
                {
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * when the service is already playing a list with the same content.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            // A service without a list just receives the new one, with no index or state carried
            // over.
            if (currentPlaylist != null)
            {
                Playlist.prepare();

                if (currentPlaylist.isEqualTo(this.playlist) == false)
                {
                    if (currentPlaylist.matches(newPlaylist) == false)
                    {
                        // The service is playing an unrelated list, so it keeps that list.
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();
                    // Example: the service list's index 3 no longer holds the service's current
                    // track; that track is found at 5 in the new list by item, or by URL when the
                    // item search fails, and 5 becomes the current index.
                    if (index == -1 || AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem()) == false)
                    {
                        AudioItem track = this.audioService.getCurrentItem();
                        if (track != null)
                        {
                            index = newPlaylist.indexOf(track);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(track.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so its rows show it.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Receives the state broadcasts of the audio service and updates the music controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false)
            {
                return;
            }

            if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.STATE");
                intent.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState nextState = AudioService.PlaybackState.valueOf(stateName);
                switch (nextState)
                {
                    // Preparing already shows the pause button and zeroes the position before
                    // playback starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // The title is blanked on stop unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // The rows are redrawn after every state change so each row shows its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    int currentPosition = intent.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a non-empty text while the service is
                // stopped and a real title is shown blanks the title instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title view only when a message is present.
                String error = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the results of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced, so it compares the service's list with the
                // previous one: true when the service is bound and holds no list or a matching
                // one, false when the service is missing.
                boolean serviceHasNoOtherPlaylist = (audioService != null && (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false) == false);

                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();

                // A null list from the manager leaves the current list and the service untouched.
                Playlist newList = Audio464917_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateModeIndicators();

                    // The loaded list is written back through a SAVE request.
                    savePlaylist();

                    if (serviceHasNoOtherPlaylist)
                    {
                        // The flag implies the service is non-null, so this call needs no extra
                        // check.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();
                    // A paused service on this list makes the time blink again after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                //The saved playlist was missing or too old - fetch it
                expandPlaylist();
            }
            else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceHasNoOtherPlaylist = (audioService != null && (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false) == false);

                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();

                Playlist newList = Audio464917_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateModeIndicators();

                    if (serviceHasNoOtherPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Hidden whether or not a new list arrived.
                hideRefreshProgress();
            }
            else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local shadows the statusText field; it holds the manager's status name.
                String statusText = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws if the status extra does not name a PlaylistStatus
                    // constant. Only an expand error stops the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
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

    /**
     * Brings the cache states of the playlist items up to date with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio464917 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // Both a list and the cache service are needed; otherwise nothing changes and false is
            // returned.
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean playingCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for no current track when the service plays another
                    // list, so isSameAs matches no row.
                    AudioItem current = (playingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (this.isCancelled())
                        {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean itemIsPlaying = item.isSameAs(current);
                            if (this.activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    // With caching disabled keepFiles is false, so every cached
                                    // item is marked unplayable whether its file exists or not.
                                    boolean fileExists = (keepFiles && this.activity.hasCacheFilePath(cacheItem.fileName));
                                    if (fileExists == false)
                                    {
                                        this.activity.cacheService.setPlayable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    //The cached file may have been removed in the meantime
                                    boolean fileExists = (keepFiles && this.activity.hasCacheFilePath(cacheItem.fileName));
                                    if (fileExists)
                                    {
                                        this.activity.cacheService.setPlayable(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState status = cacheItem.state;
                                // Queued items start downloading only with auto-download on and
                                // only when downloadable and not live.
                                if (autoDownload && status == CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false)
                                    {
                                        this.activity.cacheService.download(item.url);
                                    }
                                }
                                else if (status == CacheState.PLAYING ||
                                        status == CacheState.STREAMING)
                                {
                                    //This item is no longer the one being played
                                    if (playingCurrentPlaylist == false || itemIsPlaying == false)
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING, PLAYING or PAUSED; any
                            // other service state skips the row without marking a change.
                            if (playingCurrentPlaylist && itemIsPlaying)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (this.isCancelled())
                        {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (this.activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = (keepFiles && this.activity.hasCacheFilePath(cacheItem.fileName));
                                    if (fileExists == false)
                                    {
                                        this.activity.cacheService.setPlayable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = (keepFiles && this.activity.hasCacheFilePath(cacheItem.fileName));
                                    if (fileExists)
                                    {
                                        this.activity.cacheService.setPlayable(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService service = this.activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // The rows are redrawn only when not cancelled, something changed and the recycler
            // still exists.
            if (this.isCancelled() == false && result && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, takes the service, refreshes the controls, then reconciles lists: a matching
     * non-empty service list replaces the shown one, and an empty or missing one receives the
     * shown list without playback. Autoplay requests are then played unconditionally.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds a reference to the service; get may return null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            //On bind, update the playback buttons and seek
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Only a non-empty service list that matches is adopted, so the rows show the
                // service's own state.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        //Use the service's playlist so its state is shown
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    //The service has no playlist yet, so give it this one without starting playback
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // Unlike updateAdapter, no stopped or paused check is made here before playing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators reflect the stored modes once the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only serviceBound is cleared; bindRequested stays true, so onStart will not rebind,
            // while onStop still unbinds and clears both.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache service is used immediately, so the reference from the binder is expected
            // to be set here.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file is selected first and the activity's own cache file is then loaded if
            // available, before the sync task reads the cache.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadIfAvailable("Audio464917_cache.dat");

            // Each connection starts a new sync task and replaces the reference onStop cancels.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio464917.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Disconnect clears the bound flag and the pending cache task; cacheService itself is
            // kept.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
}
