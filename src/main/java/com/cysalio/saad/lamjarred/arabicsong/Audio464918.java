/*
 * Lists audio tracks, plays them through a bound AudioService and keeps their download state in
 * step with a bound AudioCacheService. The playlist is built from string-array resources or, when
 * those are expandable, loaded and expanded by Audio464918_PlaylistManager, whose results arrive
 * as local broadcasts. onStart binds both services and registers three receivers, and onStop
 * undoes all of it, so code that touches either service checks for null first. Ringtone actions
 * chain a write-settings check and a storage permission before SetRingtoneService runs. Track info
 * is fetched behind a waiting dialog (id 3) before the info dialog (id 2) shows.
 */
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

import java.io.File;
import java.io.IOException;

public class Audio464918 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnContextItemListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Obtained in onCreate; the three receivers register with it in onStart and are removed in
     * onStop, so broadcasts reach this activity only between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. It can be replaced by the manager's loaded or expanded list,
     * or by the very object the service plays when onServiceConnected finds a matching list.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so each use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindingPending is set as soon as
     * bindService is called. onStart tests both so a bind already in flight is not started twice,
     * and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Holds the result of bindService, so a failed bind leaves it false and the next onStart tries
     * again.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether the title line shows a real track.
     */
    private String statusText;
    /**
     * Visibility phase of the current-time label; timeBlinker flips it on each tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Tint for ordinary controls and time labels; applyThemeColors overwrites it from the toolbar
     * theme or the toolbar swatch.
     */
    private int normalColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators; it starts equal to normalColor and becomes the
     * theme accent when a toolbar theme resolves.
     */
    private int activeColor = 0xdfffffff;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Which ringtone action (1 ringtone, 2 notification, 3 alarm) and which track wait on a
     * permission step; -1 in both means nothing is pending. They must survive the trip to the
     * system settings screen and the permission dialog; the dialogs' refusals, the permission
     * result and a refused settings check reset them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation recorded at creation; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Created on the thread that builds the activity, so runnables posted here, such as the
     * track-info display, run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int toolbarBgColor;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share item: pinned as an action when true, removed from the menu when
     * false.
     */
    private boolean shareMenuEnabled = true;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resources describe a list the playlist manager must load or expand,
     * rather than one built directly from resources. It is saved in instance state and gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog(2) and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be shown; saved across recreation and cleared
     * by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track-info dialog, filled by showTrackInfo and saved in instance state so the
     * dialog can be refilled after recreation; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, read in onSaveInstanceState and reapplied once
     * the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Background cache-state pass started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheStateTask;
    private ActionController pendingLoadTask;
    /**
     * Refresh action from the options menu; null until the menu is built, and null when refresh is
     * not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before refreshMenuItem exists, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshPending;
    /**
     * Whether the menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedOnConfigChange;
    /**
     * Channel used for the fallback share text; -1 means unset, and onCreate fills in the default
     * index.
     */
    int channelIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    // item whose track info is being fetched
    AudioItem pendingItem;
    /**
     * Running track-info fetch, cancelled in onDestroy or when the waiting dialog is cancelled.
     */
    MetadataTask metadataTask;
    /**
     * URL that isNewTrackInfo compares against. volatile makes a write on any thread visible to
     * readers on other threads; it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. refreshList or
     * onServiceConnected plays it once both the playlist and the service are ready, then resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first track plays once the service and the playlist are ready; onCreate starts
     * it false.
     */
    private boolean playFirstOnConnect;
    /**
     * Single Toast reused by showToast so each message replaces the previous text.
     */
    private Toast toast = null;


    // Event/activity name
    private static String getEventKey() {
        // Lower-casing the type name gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio464918_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {

        // audio_main must supply R.id.recycler, which onCreate uses without a null check; the
        // other looked-up ids may be missing.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls and the list, restores saved dialog and title state, records the
     * auto-play extra, then either builds the playlist from resources or asks the manager for it.
     * Binding waits for onStart, so playback work here only records what to do once audioService
     * arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // toolbar
        setToolbarTitle(R.string.Audio464918_activity_title);

        // player controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by music_controls; passing NO_ID lets the inflated root keep the id
        // from its own layout instead of one given by the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields and looked up lazily, as updatePlayButtons also does; any
        // of these ids may be absent from a layout, hence the null checks.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recycler view & layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks channelIndex as unset.
        if (channelIndex == -1) {
            channelIndex = ChannelNames.getDefaultIndex(this);
        }

        // preserve showing track info across screen rotates
        boolean gettingTrackInfo = false;
        // Keys mirror onSaveInstanceState. A parcelled "GettingTrackInfo" item means a fetch was
        // running, and gettingTrackInfo records that for the load-age choice below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back also sets statusText again through setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // auto-play handling
        Intent intent = getIntent();
        // AutoPlayTrack is only recorded here; it is played in refreshList or onServiceConnected,
        // whichever finds both the playlist and the service first.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // playlist
        if (!Audio464918_PlaylistManager.isLoadingOrExpanding(this)) {
            // check if current playlist expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio464918_track_types, R.array.Audio464918_track_files);
            // This branch runs only while the playlist manager is neither loading nor expanding.
            // An expandable list is requested from the manager and keeps the refresh item;
            // otherwise the list is built from resources right here.
            if (playlistExpandable) {
                refreshNeeded = true;
                // MAX_AGE_MILLISECS for the load: 0 while the track-info dialog is open or its
                // fetch is pending, otherwise 86,400,000 ms, which is 24 hours.
                long maxExpiredAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxExpiredAgeMillis);
            } else {
                // create new playlist from static resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio464918/playlist_892063_245788_464918";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio464918_track_files,
                        R.array.Audio464918_track_titles, R.array.Audio464918_track_descriptions,
                        R.array.Audio464918_track_types);
                // Modes come from stored preferences through getRepeatMode and getPlaylistMode, so
                // shuffle and repeat choices carry over between launches.
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Hands the new list to the adapter and may start the auto-play track if the
                // service is already bound.
                refreshList();
            }
        } else {
            // The manager is busy, and its pending broadcast will deliver the list. On a fresh
            // start the flags are computed again; after recreation the bundle has already restored
            // refreshNeeded and playlistExpandable.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Audio464918_track_types, R.array.Audio464918_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Audio464918_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet; in that case this only sets refreshPending for
                // onCreateOptionsMenu to act on.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the colours come from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Sets normalColor and activeColor, then tints the controls: play, pause, prev, next and the
     * time and title texts get normalColor, and the shuffle and repeat indicators get activeColor.
     * A styleColor of -1 reads the text colour from the toolbar theme; if no toolbar theme
     * resolves, normalColor keeps its previous value.
     */
    private void applyThemeColors(int styleColor) {
        if (styleColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId));
            }
        } else {
            normalColor = styleColor;
        }
        // activeColor starts equal to normalColor and becomes the theme accent only when a toolbar
        // theme resolves, with normalColor passed as the accent fallback.
        activeColor = normalColor;

        // activity indicator color
        final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, toolbarThemeId), normalColor);
        }

        // This local ImageView shadows the playButton field; only the tint changes here, and the
        // field is left untouched.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int styleColor) {
        // -1 means no swatch, so the control-bar background is left as it is while the colours are
        // still reapplied.
        if (toolbarSwatchColor != -1) {
            toolbarBgColor = toolbarSwatchColor;

            // music controls
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarBgColor);
            }
        }

        // A styleColor of -1 makes applyThemeColors read the theme instead.
        applyThemeColors(styleColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into contentAdLayout again once the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        AdController.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies on returning to the screen.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binding starts once per start cycle: bindingPending blocks a second bind before
        // onServiceConnected sets serviceBound. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent playIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind is retried on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // create new receivers for automatic unsubscription and to recreate on
        // rotate
        if (audioReceiver == null) {
            // Listens for state, now-playing text, position, track and error broadcasts from the
            // audio service. A new receiver per start keeps each registration paired with onStop's
            // unregister.
            IntentFilter playFilter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.broadcast.STATE_CHANGED");
            playFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.POSITION_CHANGED");
            playFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.TRACK_CHANGED");
            playFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.ERROR");
            playFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, playFilter);
            }
        }

        // ringtone receiver
        if (ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService, which setAsRingtone starts.
            IntentFilter ringtoneFilter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // playlist manager receiver
        if (playlistReceiver == null) {
            // Load, not-loaded, save, expand and error broadcasts from the playlist manager;
            // PlaylistManagerReceiver maps each one to list and animation updates.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // refresh
        refreshPlayerUi();
    }

    /**
     * Only expandable playlists are revisited: an EXPANDED status runs expansion again, and a
     * SAVED status reloads the saved file with a 24-hour maximum age. Other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdController.refresh();

            PlaylistStatus status = Audio464918_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and current track before the screen loses focus, and clears
     * the flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainedOnConfigChange = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services and unregisters the three
     * receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio464918_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // bindingPending counts too, because a bind that has not yet connected still has to be
        // released.
        if (serviceBound || bindingPending) {
            // player
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the views makes the next setTrackTitle and refreshPlayerUi look them up again,
        // and a null seekBar stops progressUpdater from rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears refreshPending.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running track-info fetch and drops the pending item and the service reference; the
     * bindings themselves were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        // cancel track info task
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, manager and title state that onCreate restores; the key names here and in
     * onCreate must match.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so its presence tells onCreate that a fetch was
        // interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise no scroll
        // value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // playlist manager
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the list from the four resource arrays and save the
     * result to Audio464918_playlist.json. Before starting, the manager's current playlist is set
     * to one carrying this list's id, modes and owner class. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        // expands the playlist in the background
        Intent expandIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio464918_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio464918/playlist_892063_245788_464918";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio464918_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio464918_track_files);
        expandIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio464918_track_titles);
        expandIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio464918_track_descriptions);
        expandIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio464918_track_types);
        expandIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME",
                "Audio464918_playlist.json");
        expandIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true); // auto-save
        startService(expandIntent);

        startRefreshAnimation();
    }

    // refresh the list of tracks
    private void refreshList() {
        // Creates the adapter on the first call and afterwards only swaps its playlist; then
        // restores the scroll saved by savePosition and, if the service is bound, consumes a
        // pending auto-play request. Nothing happens before the RecyclerView exists.
        if (recyclerView == null) {
            return;
        }

        // create or update the adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity as context and as both its click and context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio464918));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore scroll
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePosition; 0 when nothing was
            // saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // auto-play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = false;
                Playlist current = audioService.getPlaylist();
                playingThisList = playlist.matches(current);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean playingThisList = false;
                Playlist current = audioService.getPlaylist();
                playingThisList = playlist.matches(current);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }

        }
    }

    /**
     * Adapter tap callback; negative indices are ignored and any other index goes to playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects idx in the list; then, if the adapter has that item and the service is bound, hands
     * the list to the service and sends a play intent with TRACK_INDEX idx. resumePosition is
     * zeroed and auto-resume turned off before the intent is sent.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(idx) : null;
        // With no service the selection still moves, but nothing plays.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", idx);
            startService(playIntent);

            // force title to update
            trackTitleView = null;

            // If not yet bound, the same intent is used to bind, and refreshPlayerUi then runs
            // from onServiceConnected.
            if (!serviceBound) {
                bindingPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Private preferences file named after the package plus ".AudioActivity"; it holds REPEAT_MODE
     * and PLAYLIST_MODE, apart from the per-activity file that savePosition writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cysalio.saad.lamjarred.arabicsong" + "." + "AudioActivity",
                Context.MODE_PRIVATE);
    }


    /**
     * Applies the repeat mode to the service and the shown list, updates the icon, stores the mode
     * name and shows toastStr when it is non-empty. commit writes the preference before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastStr) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastStr != null && toastStr.length() > 0) {
            showToast(toastStr);
        }
    }

    /**
     * Same steps for shuffle. Choosing SHUFFLE reshuffles the shown list and, when its order
     * differs, the service's list; choosing SEQUENTIAL only changes the mode fields.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastStr) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = (audioService != null) ? audioService.getPlaylist() : null;
        if (current != null) {
            current.playlistMode = mode;
            // When the service holds the same list object, that object was shuffled just above and
            // hasSameOrder is true. Skipping a second shuffle keeps the two orders equal.
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist == null || !current.hasSameOrder(playlist))) {
                current.shuffle(); // only shuffle audioService's playlist if differs from current
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastStr != null && toastStr.length() > 0) {
            showToast(toastStr);
        }

    }

    /**
     * The stored preference wins; valueOf turns the stored name back into a constant and throws
     * IllegalArgumentException for a name that is not one. The list, the service and OFF are
     * fallbacks reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // default mode is from preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        // default mode is from preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes the first fully visible row, using 0 when no row is fully visible, plus the list's
     * player state and current index into the activity's own preferences. Nothing is written
     * before the layout manager exists.
     */
    private void savePosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, pins the share action when sharing is on and keeps the refresh
     * item only when refreshNeeded is set; a refresh requested before the menu existed starts
     * animating here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here so startRefreshAnimation and stopRefreshAnimation can
        // expand and collapse it.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so they
     * reflect changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // override to dynamically set check state
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleId = (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem sequential = shuffleMenu.findItem(shuffleId);
                if (sequential != null) {
                    sequential.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions. Shuffle choices leave consumed false, so the base class also receives them;
     * repeat choices act only when a list exists; refresh saves the scroll, starts expansion and
     * returns at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Stop is sent to the service as an intent; consumed is true even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            // Shows a toast only; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                consumed = true;
                return consumed;
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a track,
                // skipping the no_track placeholder, with the item's URL appended when shareable.
                // Example: text "Song" and URL u give listening_to("Song"), a space, then u.
                // Without a service track, the list's current item is used.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem podcastItem = audioService.getCurrentItem();
                    if (podcastItem != null && podcastItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += podcastItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to the channel name from channelIndex.
                if (shareText.length() == 0) {
                    // set default sharing text
                    shareText = getString(R.string.listening_to, ChannelNames.getName(this, channelIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }


    /**
     * True only when the service is bound, a list exists and it matches the service's list; it
     * gates every UI reaction to service broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for a track. Each entry stores the index as its item id and the
     * action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. An invalid index adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices that hasTelephony accepts.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context-menu choice: the item id is the track index and the group id the
     * action. Groups 1 to 3 go through the permission chain, 11 to 19 drive downloads and
     * playback, and 6 opens track info. Handled groups return true; an unknown group or an id of
     * -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int idx = item.getItemId();
        if (idx != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; requestWriteSettings returns
                        // through onActivityResult, which then calls requestStoragePermission with
                        // the same type and index.
                        if (!canWriteSettings()) {
                            requestWriteSettings(1, idx);
                        } else {
                            requestStoragePermission(1, idx); // kicks off actual task
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(2, idx);
                        } else {
                            requestStoragePermission(2, idx); // kicks off actual task
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(3, idx);
                        } else {
                            requestStoragePermission(3, idx); // kicks off actual task
                        }
                    }
                    break;
                case 4:
                    // Share text for the chosen track; an error toast appears when the list or the
                    // item is missing.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(idx);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    // set default sharing text
                                    shareText = getString(R.string.listening_to, ChannelNames.getName(this, channelIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11: // download and play
                    // Only downloadable, non-live items qualify. A PendingIntent for
                    // AudioService's PLAY action carries the index, list id, manager prefix, title
                    // and a load PendingIntent for the saved list file, and it is handed to the
                    // cache service with the item URL.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(idx);
                        if (downloadItem != null &&
                                downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next, because
                            // PendingIntents whose intents differ only in extras are otherwise
                            // treated as the same one.
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String titleStr = downloadItem.title;
                            Intent playIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", idx);
                            playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_ID",
                                        current.id);
                            }
                            playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio464918_PlaylistManager.getActionPrefix());
                            if (titleStr != null && !titleStr.isEmpty()) {
                                playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TITLE", titleStr);
                            }
                            // set load intent for playlist updates
                            Intent loadIntent = Audio464918_PlaylistManager.createLoadIntent(this,
                                    "Audio464918_playlist.json");
                            playIntent.putExtra(
                                    "com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                                // PendingIntent as AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(downloadItem.url,
                                            false, true,
                                            pendingIntent);
                                } else {
                                    // service will start track when download
                                    // task completes
                                    Intent downloadIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI",
                                            downloadItem.url);
                                    downloadIntent.putExtra(
                                            "com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                    break;
                case 12: // download
                    // Plain download: the same eligibility checks, with AUTOPLAY false on the
                    // intent path.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(idx);
                        if (downloadItem != null &&
                                downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.url);
                            } else {
                                Intent downloadIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI",
                                        downloadItem.url);
                                downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // stop/cancel
                    // Cancelling goes straight to a bound cache service.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(idx);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case 14: // play now
                    // Play now and play next both call playTrack immediately.
                    playTrack(idx);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play next
                    playTrack(idx);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the service plays this list and idx is its
                    // current track, so the entry on any other row does nothing.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(idx)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(idx)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18: // reset to beginning
                    // For the current track of the service's list, playback seeks to 0 and the
                    // cached progress is zeroed; for any other track only the cached progress is
                    // zeroed, which needs a bound cache service. The adapter is refreshed only
                    // when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean isAudioPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isAudioPlaylist && playlist.isCurrentIndex(idx)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getItemUrl(idx), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUrl(idx), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete cached file
                    // Deletes the cached file through a bound service, or with a DELETE intent
                    // otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI",
                                        audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 6: // track info
                    // Stores the item in pendingItem and opens the waiting dialog;
                    // onPrepareDialog(3) reads pendingItem and starts the fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Second step of the ringtone chain. Stores the action and index, then either asks for
     * WRITE_EXTERNAL_STORAGE, after an explanation dialog when the system says one is due, or,
     * with permission already held, calls setAsRingtone at once and clears the pending state. The
     * request code equals the action type, 1 to 3, so onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermission(final int requestCode, int idx) {
        // save the request code and index
        pendingRequestType = requestCode;
        pendingTrackIndex = idx;

        final String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, writePermission) !=
        PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    writePermission)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{writePermission};
                                // Uses pendingRequestType as the request code; it was set from
                                // requestCode above.
                                ActivityCompat.requestPermissions(Audio464918.this, permissions,
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1; // clear
                                pendingTrackIndex = -1; // clear
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1; // clear
                        pendingTrackIndex = -1; // clear
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                String[] permissions = new String[]{writePermission};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // already have permission
            switch (requestCode) {
                // Types 1, 2 and 3 map to ringtone, notification and alarm; other codes do
                // nothing.
                case 1:
                    setAsRingtone(idx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(idx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(idx, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1; // clear
            pendingTrackIndex = -1; // clear
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; a back press or outside
     * touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();

        dialog.show();
    }

    /**
     * Receives the storage permission answer. Codes 1 to 3 call setAsRingtone for
     * pendingTrackIndex with the matching type when the first result is granted; an empty result
     * array does nothing. The pending state is cleared on every path, including codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1; // clear
        pendingTrackIndex = -1; // clear

    }

    /**
     * First step of the ringtone chain. Stores the action and index and asks the user to open the
     * system write-settings screen for this app; the answer returns to onActivityResult with
     * request code 50. Refusing or cancelling clears the pending state.
     */
    private void requestWriteSettings(final int type, int idx) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = idx;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cysalio.saad.lamjarred.arabicsong"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1; // clear
                        pendingTrackIndex = -1; // clear
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1; // clear
                pendingTrackIndex = -1; // clear
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before VERSION_CODES.M, write-settings access needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Fills the track-info fields from item and meta and shows dialog 2; the work is posted to
     * handler so it runs on the activity's thread whatever thread calls this. Without metadata
     * only the item title is set and the stream section is empty; otherwise the song title follows
     * the item title after a blank line, and a status block lists online state, listeners, peak,
     * maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final IcecastMetadata meta) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // cancel waiting dialog
                    if (meta == null || meta == IcecastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-zero streamStatus reads as online, zero as offline.
                        String status = getString((meta.streamStatus != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        if (meta.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + meta.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = status + newline +
                                getString(R.string.metadata_current_listeners,
                                        meta.currentListeners, meta.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, meta.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, meta.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, meta.bitrate);

                    }
                    // Artist, album and year are blank on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and runs onPrepareDialog each time,
                    // which fills it from the fields set above.
                    showDialog(2);

                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * A URL is new when it is non-null and differs from lastBadUrl; with lastBadUrl null, any
     * non-null URL counts as new.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate waiting dialog;
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Dismissing by OK or by cancel clears showingTrackInfo, so a
                                // later save stores false.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3: // waiting for track info
                ProgressDialog waitingDialog = new ProgressDialog(this);
                dialog = waitingDialog;
                waitingDialog.setMessage(getString(R.string.getting_track_info));
                waitingDialog.setIndeterminate(true);
                // Cancelling the wait stops a running fetch and forgets its item; removeDialog
                // drops the dialog so the next showDialog(3) builds a fresh one.
                waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null; // clear canceled task
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For id 2 each section's heading, divider and text are shown when
     * the field is non-empty and hidden otherwise; for id 3 the fetch for pendingItem starts here,
     * so opening the waiting dialog is what launches the background work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // description last, then restore the scroll position
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is applied in a posted runnable so it runs after layout,
                            // once the description's height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            // pendingItem is read once into item; a null value posts the error runnable instead of
            // starting a fetch.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live item is fetched again only when its URL differs from lastBadUrl.
                    // Otherwise the dialog opens at once with empty metadata.
                    if (isNewTrackInfo(item.url)) {
                        pendingItem = item; // remember for restoring dialog
                        MetadataFetchTask.ResultListener listener = new Audio464918_MetadataListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, IcecastMetadata.empty());
                    }
                } else {
                    // Non-live items: an asset goes to AssetFetchTask with a file descriptor,
                    // anything else to StreamFetchTask with the URL; both report to the same
                    // TrackInfoCallback.
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio464918_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(listener);
                        metadataTask = task;
                        try {
                            String assetPath = item.url; // relative to base
                            String folder = playlist.assetFolder;
                            // The playlist's asset folder, when set, prefixes the item path.
                            // Example: folder "audio" and url "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // A missing asset clears the fetch state and posts
                            // Audio464918_TrackInfoFallback for the item instead of fetching.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio464918_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamFetchTask task = new StreamFetchTask(listener);
                        metadataTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio464918_TrackInfoError(this));
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettings. If access is now
     * granted and an action is still pending, the chain continues with the storage permission;
     * otherwise the pending state is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: // write settings
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1; // clear
                    pendingTrackIndex = -1; // clear
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean phoneAvailable = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            phoneAvailable = true;
        }
        return phoneAvailable;
    }

    /**
     * Last step of the ringtone chain. It requires mounted external storage, a list, a valid index
     * and a non-live item, and the ringtone type also requires telephony. Passing every check
     * sends the item, asset folder and type to SetRingtoneService; each failed check shows its own
     * toast.
     */
    private void setAsRingtone(int idx, int type) {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = (playlist.isValidIndex(idx)) ? playlist.getItem(idx) : null;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    String sourceName = ringtoneTypeLabel(type);
                    String modErrMsg = getString(R.string.unable_to_set_live_stream, sourceName);
                    Toast.makeText(this, modErrMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String sourceName = ringtoneTypeLabel(type);
            String modErrMsg = getString(R.string.unable_to_set_no_external_storage,
                    sourceName);
            Toast.makeText(this, modErrMsg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Label for the type in error toasts; the callers here pass only the three RingtoneManager
     * types, and any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "TITLE (ARTIST, ALBUM, YEAR)" with empty parts left out, appends the URL when
     * shareable and wraps the result in listening_to. Example: title "Song" and artist "Band" with
     * no album or year give "Song (Band)"; with only album "Live" it is "Song (Live)". A missing
     * title falls back to the bare URL, and a null item to an empty string inside listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        String result = "";
        if (item != null) {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = (artistText != null && artistText.length() > 0);
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);
                // Parentheses appear only when at least one of artist, album or year is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String titleAndArtistText = titleText + " (";

                    // order is TITLE (ARTIST, ALBUM, YEAR)
                    if (hasArtist) {
                        titleAndArtistText += artistText;
                        if (hasAlbum) {
                            titleAndArtistText += ", " + albumText;
                            if (hasYear) {
                                titleAndArtistText += ", " + yearText;
                            }
                        } else {
                            if (hasYear) {
                                titleAndArtistText += ", " + yearText;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            titleAndArtistText += albumText;
                            if (hasYear) {
                                titleAndArtistText += ", " + yearText;
                            }
                        } else {
                            if (hasYear) {
                                titleAndArtistText += yearText;
                            }
                        }
                    }

                    titleAndArtistText += ")";
                    titleText = titleAndArtistText;
                }
                if (item.hasShareableUrl()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.url;
                }
                itemText = titleText;
            } else {
                // item has no title
                String urlText = item.url;
                if (urlText != null && urlText.length() > 0) {
                    itemText = item.url;
                }
            }
            result = itemText;
        }
        return getString(R.string.listening_to, result);

    }

    // hand the new playlist to the audio service, keeping its current track
    private void transferPlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service holds no list,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist currentAudioServicePlaylist = audioService.getPlaylist();
            if (currentAudioServicePlaylist != null) {
                Playlist.prepare();
                // The service is left alone only when it holds neither the old list nor the new
                // one. When it holds this very list, the steps below are skipped and the list is
                // handed over as it is.
                if (!currentAudioServicePlaylist.isEqualTo(playlist)) {
                    if (!currentAudioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if the item there is the one the
                    // service reports as current; otherwise the current item is looked up in the
                    // new list by item, then by URL. Example: a current item that moved from index
                    // 2 to 5 gives 5; an item absent from the new list gives -1, and the new
                    // list's index is left unchanged.
                    int currentIndex = currentAudioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentAudioServicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            currentIndex = newPlaylist.indexOf(audioServiceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(audioServiceItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // resumePosition is zeroed along with the handover.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reacts to playlist-manager broadcasts: a loaded or expanded list replaces the shown one and
     * is passed on to the service, a list that could not be loaded triggers expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before playlist is replaced, so it compares the service's list with the
                // old shown list; a service with no list counts as playing this one.
                boolean playingThisList = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio464918_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored modes are reapplied so the loaded list follows the current shuffle
                    // and repeat choices.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    transferPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back at once.
                    savePlaylist();
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                    }
                    refreshPlayerUi();

                    // restore blinking time label
                    if (audioService != null &&
                            isPlayingThisPlaylist()) {
                        // After a load the time label blinks again when the service is paused on
                        // this list.
                        if (audioService.getState() == AudioService.PlaybackState.Paused &&
                                timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }

                }
            } else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list was available, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean playingThisList = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio464918_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    transferPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                    }
                }
                // The animation stops whether or not a list was delivered.
                stopRefreshAnimation();
            } else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // STATUS carries a PlaylistStatus name; valueOf throws for a name that is not a
                // constant.
                String statusName = intent.getStringExtra(
                        "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // cache broadcasts are not handled
        }
    }

    /**
     * Handles audio-service broadcasts and ignores every one of them unless the service is playing
     * this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // State changes drive the buttons, seek bar, title and blinking time; afterwards the
            // adapter is refreshed so the rows follow the new state.
            if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.STATE");
                intent.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        // refreshPlayerUi schedules progressUpdater again for the playing track.
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped zeroes the seek bar and time; the title is blanked unless it
                        // already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new track's text and the pause button before
                        // playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, as between onStop and the
                // next refreshPlayerUi.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.cysalio.saad.lamjarred.arabicsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra(
                        "com.cysalio.saad.lamjarred.arabicsong.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text that arrives while
                // stopped, with a real title showing, blanks the title.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    newStatus = "";
                }
                setTrackTitle(newStatus);
            } else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.cysalio.saad.lamjarred.arabicsong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error messages are shown in the title line.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the shown list that reconciles cache records with files on disk and
     * with playback. activity must be set before execute, as cacheConnection does. doInBackground
     * returns whether anything changed, and onPostExecute then redraws the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {

        Audio464918 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateUi = false;
            // With a bound service, PLAYING and STREAMING marks are corrected and the current
            // track's mark is set; without one, only the file checks run.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean useFileCache = CacheSettings.isCacheEnabled();
                final boolean autoCachePlaylists = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, items are compared with AudioItem.empty(), so
                    // no item counts as current.
                    AudioItem currentItem = (playingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int idx = 0; idx < count; idx++) {
                        // isCancelled is polled per item so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean equalsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                // A record marked cached whose file is missing, or whose file name
                                // is empty, becomes unplayable. With the file cache disabled
                                // fileExists stays false, so such items are also marked
                                // unplayable.
                                if (cacheItem.cached) {
                                    // verify cached file exists
                                    boolean fileExists = false;
                                    if (useFileCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setPlayable(itemUrl, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (useFileCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setPlayable(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only with auto-download enabled, and
                                // only for downloadable, non-live items.
                                if (autoCachePlaylists && cacheState == CacheItem.CacheState.QUEUED) {
                                    // resume queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track is reset to STOPPED.
                                    if (!playingThisPlaylist || !equalsCurrent) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && equalsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUi = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback marks are left as
                    // they are.
                    final int count = activity.playlist.size();
                    for (int idx = 0; idx < count; idx++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.cached) {
                                    // verify cached file exists
                                    boolean fileExists = false;
                                    if (useFileCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setPlayable(itemUrl, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (useFileCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setPlayable(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updateUi);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the UI thread; a cancelled task or a pass with no changes skips the redraw.
         */
        @Override
        protected void onPostExecute(Boolean updateUi) {
            if (!isCancelled() && updateUi) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Player-control clicks. Play hands the list to the service and plays its current index; pause
     * and stop send the service's actions; prev and next step the service when it plays this list,
     * otherwise they only move the selection; the indicators toggle shuffle and cycle repeat OFF,
     * ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // With no list, index 0 is requested.
                int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous(); // only moves the selection, does not play
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL); // only moves the selection, does not play
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toast text states the new mode.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the refresh item exists its action view expands now; otherwise refreshPending stays set
     * so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even when the menu item does not exist, so a later menu build will
     * not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshPending = false;
    }

    // sync player layout with current service information
    private void refreshPlayerUi() {
        // seekBar is looked up again on each call, restoring the field cleared in onStop.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls only when the service plays this list; anything else shows the idle
            // state with the no_track title.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the title shows
                    // nothing real, so text from a now-playing broadcast is kept.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // set current progress time and seekbar
                    int playPosition = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setCurrentTimeText(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int fullTime = audioService.getDuration();
                    if (fullTime != -1) {
                        setTotalTimeText(TimeFormatter.format(fullTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // progressUpdater is scheduled one second out only while playing, and it
                    // reschedules itself from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call; a user drag seeks the service only while
                // it plays this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Asks the playlist manager to read Audio464918_playlist.json, passing maxExpiredAgeMillis as
     * the maximum age; PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * answer.
     */
    private void loadPlaylist(long maxExpiredAgeMillis) {
        Intent loadIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.action.LOAD", null, this,
                Audio464918_PlaylistManager.class);
        loadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME",
                "Audio464918_playlist.json");
        loadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxExpiredAgeMillis);
        startService(loadIntent);
    }

    /**
     * The list is handed to the manager through setCurrentPlaylist before the SAVE action, which
     * names the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464918.PlaylistManager.action.SAVE", null, this,
                Audio464918_PlaylistManager.class);
        saveIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME",
                "Audio464918_playlist.json");
        Audio464918_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // show pause button only while this playlist is playing
    private void updatePlayButtons(boolean isPlaying) {
        // A true argument counts only when the service plays this list. Exactly one of play and
        // pause is visible: playing shows pause, anything else shows play.
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle drawable tinted activeColor; SHUFFLE keeps the
     * current drawable and tints it normalColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat drawable in activeColor, ALL_TRACKS the same drawable
     * in normalColor, and ONE_TRACK the repeat-one drawable in normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:

                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; one Toast is created lazily and reused, with its text
     * swapped on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // service connection
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once the bind completes: stores the service, refreshes the controls and resumes the
        // pause blink. Then the lists are reconciled: a service with no list or an empty list gets
        // this one, and a matching service list replaces this one so both share a single object.
        // Pending auto-play runs last, followed by the icon updates.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // get service
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // transfer playlist and share current track index
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.matches(audioPlaylist)) {
                        // use the playlist the service is playing
                        playlist = audioPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects audio_cache.dat, loads this screen's Audio464918_cache.dat when present, then
        // starts a CacheSyncTask; the task reaches audioCacheService through its activity field,
        // so these assignments must come before execute.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // get service
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadIfAvailable("Audio464918_cache.dat");
            cacheStateTask = new CacheSyncTask();
            cacheStateTask.activity = Audio464918.this;
            cacheStateTask.execute();
        }

        // pendingLoadTask is dropped along with the connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };

    // blinks the current time while paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible; nothing
            // happens until the label has been looked up.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;

            }
        }
    });

    /**
     * Time and title views are looked up on first use and cached; when a view is missing the text
     * is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so saved state and later comparisons
     * stay current.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);

        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops blinking and leaves the current time visible.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ticks once a second while playing, moving the seek bar and time label to the service
     * position; it stops rescheduling when the service is gone, is not playing or seekBar has been
     * cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        // A position of -1 shows 0:00 on the label.
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // update
                        // again
                    }
                }

            }
        }
    };


}
