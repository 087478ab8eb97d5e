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

/**
 * @brief Audio activity for 464921
 * 
 */
public class Audio464921 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnContextItemListener
{
	// Constants
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int CONTEXT_GROUP_INFO = 6;
	private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_CACHE_DOWNLOAD = 11;
	private static final int CONTEXT_GROUP_CACHE_CANCEL = 12;
	private static final int CONTEXT_GROUP_CACHE_REMOVE = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_DOWNLOAD = 15;
	private static final int CONTEXT_GROUP_PLAY_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_SIZE_ON_DISK = 18;
	private static final int CONTEXT_GROUP_DELETE_FROM_CACHE = 19;

	// Variables loaded from preferences are stored in this Shared Preferences file
	private static final String PREFS_FILENAME = "com.cysalio.saad.lamjarred.arabicsong.AudioActivity";

	// Preference keys
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static boolean firstRun = true;
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	// Variables
	private int swatchColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	// Variables for loading/saving/expanding play lists
	private CacheSyncTask cacheSyncTask;

	// Dialog variables
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfo;
	MetadataTask trackInfoTask;
	volatile String lastBadUrl;

	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retaining;

	// List of tracks
	protected RecyclerView recyclerView;

	// Variable for restoring list scroll position
	protected LinearLayoutManager layoutManager;

	// Runtime state
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist currentPlaylist;

	// File download control action state
	private ActionController actionController;

	// GUI widgets related to AudioService
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int channelId = -1;
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	// Show settings
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	// Variables used for track blinking
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		/**
		 * Synchronizes the GUI and the playlist with the bound AudioService
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds the service through a reference that can already be cleared, so
			// audioService may stay null after this line; every use below checks it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist is reconciled, so the controls first reflect whatever the
			// service was already playing.
			syncServiceState();

			// Resume blinking if the player is paused
			if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's playlist if it is the same as the one being viewed
					if (currentPlaylist.matches(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						// Playback started from this screen always begins at the start of the
						// track rather than a remembered position.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service playlist was empty, so give it the current one
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}

				// Start the track requested by the intent, if any
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Update the repeat and shuffle indicators from preferences
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag changes; audioService keeps its last value, so later calls may reach a
			// service that is no longer bound.
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for binding to the cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Cache the service and connection status
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Set the files the cache state is kept in
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadIfAvailable("Audio464921_cache.dat");

			// Bring the rows' cache states in line with the bound cache service
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio464921.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Dropping the controller makes download actions get rebuilt against the next bound
			// cache service.
			actionController = null;
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		/**
		 * Called every blink interval time; toggles the current time view
		 */
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				// blinkVisible holds the state to show on this tick and is flipped afterwards, so
				// the view alternates between visible and invisible on each interval.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar to match the player position
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					// Update the seek bar position
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; the bar then gets -1 too,
					// but the text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);

						// Show the time
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);

						// Show the time
						setCurrentTime("0:00");
					}

					// Send another position update if the player is still running
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio464921_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Initializes the activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio464921_activity_title);

		// Inflate the view stub that holds the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 keeps the inflated layout's own id, so later lookups by
			// R.id.music_controls still find the panel.
			stub.setInflatedId(View.NO_ID);

			// If inflation yields nothing the stub is hidden so no empty space is left for the
			// controls.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Initialize buttons for the music player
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Initialize list and list adapter
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the channel from the resources if it isn't set yet
		if (channelId == -1) {
			channelId = ChannelNames.getDefaultIndex(this);
		}

		// Restore saved state, if any
		boolean wasShowingTrackInfo;
		if (savedInstanceState != null) {
			// Track info state is restored here so the dialog can be rebuilt with the same fields
			// and scroll position after recreation.
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track info fetch counts as showing track info, so the saved playlist is
			// loaded without a maximum age below.
			if (gettingTrackInfo != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// A refresh that was pending before recreation is shown again once the options menu
			// creates the refresh item.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			wasShowingTrackInfo = false;
		}

		// Store the track id from the intent that started this activity, if any
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the playlist manager is already busy a new load or expand is not started; its
		// broadcast delivers the playlist instead.
		if (!Audio464921_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio464921_track_types, R.array.Audio464921_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// Load the playlist, expanding it if it is stale
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
			}
			else {
				// Build the playlist from the resources and set the playlist and repeat modes
				Playlist.Builder builder = new Playlist.Builder(this);
				// The path must equal the one used in expandPlaylist so both builds describe the
				// same playlist for matches checks.
				builder.id = "Audio464921/playlist_892063_245788_464921";
				Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio464921_track_files, R.array.Audio464921_track_titles,
						R.array.Audio464921_track_descriptions, R.array.Audio464921_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.playlistMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// The owner id ties the playlist to this activity class.
				resourceBuilder.ownerClassName = getClass().getName();
				currentPlaylist = resourceBuilder.build();

				showPlaylist();
			}
		}
		else {
			// The PlaylistManager is already loading or expanding a playlist
			if (savedInstanceState == null) {
				// Only on a fresh start is expandability derived here; after recreation the saved
				// flag already holds it.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio464921_track_types, R.array.Audio464921_track_files);
			}

			if (Audio464921_PlaylistManager.isExpanding(this)) {
				// Adjust the display to indicate playlist expansion
				showRefreshAction();
			}
		}

		// Set the volume control stream to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad window
		AdController.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// lastRotation stays -1 when no display is available.
			lastRotation = display.getRotation();
		}

		// Apply colors to widgets based on ThemeUtils
		applyColors(-1);
	}

	/**
	 * Sets the active and inactive control colors and applies them to the player widgets
	 * 
	 * @param toolbarSwatchColor
	 *            The color to use, or -1 to take it from the toolbar theme
	 */
	private void applyColors(int toolbarSwatchColor)
	{
		// -1 is the marker for "no swatch color", so a swatch color of exactly -1 (opaque white)
		// can never be passed in.
		if (toolbarSwatchColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, theme));
			}
		}
		else {
			activeColor = toolbarSwatchColor;
		}
		// The inactive color falls back to the active one when the theme gives no secondary text
		// color.
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, theme), activeColor);
		}

		// Apply the colors
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Applies the dominant color swatch to the player controls when the color palette has been
	 * analyzed
	 * 
	 * @param colorSwatch
	 *            The new color swatch, or -1 if there was an error
	 * @param toolbarSwatchColor
	 *            The color for the control widgets
	 */
	@Override
	protected void onToolbarSwatchReady(int colorSwatch, int toolbarSwatchColor)
	{
		// On error (-1) the panel keeps its background, yet the widgets are still recolored below.
		if (colorSwatch != -1) {
			swatchColor = colorSwatch;

			// Tint the playback controls panel
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(swatchColor);
			}
		}

		// Apply colors to widgets based on ThemeUtils
		applyColors(toolbarSwatchColor);
	}

	private static String eventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Binds to the AudioService and registers the broadcast receivers
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.START", null, this, AudioService.class);
			// Player type 0 is the value this activity always sends to the service.
			intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the AudioCacheService beside the AudioService
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Initialize intent receivers for updating the GUI during audio playback
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// A constructor never returns null, so this check always passes.
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Synchronize with the service if it is already running
		syncServiceState();
	}

	/**
	 * If the playlist is expandable, refreshes the ads and expands or reloads the playlist
	 * depending on the playlist manager's status
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist can change on the server, so a fixed resource playlist is
		// left as it is on restart.
		if (playlistExpandable) {
			// Refresh ads
			AdController.refresh();

			// Retrieve playlist state
			PlaylistStatus status = Audio464921_PlaylistManager.getStatus(this);
			// An already expanded result is expanded again, and a saved one is reloaded if it is
			// at most 24 h old (86400000 ms).
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * Saves the current list scroll position
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePositionState();

		// Only onRetainCustomNonConfigurationInstance sets this, so the flag is true just between
		// that call and the next pause.
		retaining = false;
	}

	/**
	 * Loads the ads when delayed ad loading is triggered
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdController.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist if the playlist manager isn't busy, cancels the cache sync task,
	 * unbinds from the audio service and unregisters the broadcast receivers
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving while the manager saves or expands could overwrite its result, so it is skipped
		// then.
		if (playlistExpandable && !Audio464921_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Stop the cache sync task if it is running, and unbind from the audio service
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			// Clearing the request flag lets onStart bind again after the activity returns.
			serviceStartRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister broadcast handlers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again after restart, since syncServiceState and setTrackTitle
		// refetch null views.
		titleView = null;
		seekBar = null;

		// The refresh spinner stops with the activity; refreshPending is cleared, so it is not
		// restored on return unless saved state brings it back.
		hideRefreshAction();
	}

	/**
	 * Cancels the track info task, if it is running
	 */
	@Override
	protected void onDestroy()
	{
		// The task is cancelled before the activity goes away so its callback does not show a
		// dialog for a finished activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		// The activity was unbound in onStop; clearing the reference keeps late callbacks from
		// using the service.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Remembers that the activity is being recreated for a configuration change
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, the refresh action state and the status text
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		// Saved even when null so a restore replaces any older value.
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the last
		// stored value is written with the other fields.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to expand the current playlist and save it afterwards
	 */
	private void expandPlaylist()
	{
		// Initialize the intent
		Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio464921_PlaylistManager.class);

		// Populate the playlist
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio464921/playlist_892063_245788_464921";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// The manager receives an empty builder for this path and fills it from the resource ids
		// put in the intent.
		Audio464921_PlaylistManager.setCurrentPlaylist(builder.build());

		// Specify the resource identifiers and the file name of the saved playlist
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio464921_track_files);
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio464921_track_titles);
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio464921_track_descriptions);
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio464921_track_types);
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", "Audio464921_playlist.json");
		// Saving after expanding lets the next start load the file instead of expanding again.
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Expand the playlist
		startService(intent);

		// Adjust the display to indicate playlist expansion
		showRefreshAction();
	}

	/**
	 * Populates the list view with the tracks in the playlist
	 */
	private void showPlaylist()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The adapter is created once; later playlists replace its content so scroll state and
			// listeners stay.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio464921));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		// Restore the remembered scroll position of the list
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// The saved index comes from savePositionState and starts at 0 when none was saved.
			int topItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topItem);
			}
		}

		// Start the requested track if the service is stopped, or paused on another playlist
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = currentPlaylist.matches(audioService.getPlaylist());

				// A track that plays, or is paused on this same playlist, is left alone rather
				// than restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean same = currentPlaylist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			}
			// autoPlayFirst is cleared even when nothing started, but autoPlayTrack is kept for
			// onServiceConnected when no service is bound yet.
			autoPlayFirst = false;
		}
	}

	/**
	 * Starts playing the clicked track
	 */
	@Override
	public final void onTrackClick(int position)
	{
		// Validate the position
		if (position < 0) {
			return;
		}

		playTrack(position);

		// Log this event
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Starts playing a track from the current playlist
	 * 
	 * @param position
	 *            The track index to play
	 */
	private void playTrack(int position)
	{
		// Update track index
		if (currentPlaylist != null) {
			// The index is set before the service check so the list marks the track even without a
			// service.
			currentPlaylist.setCurrentIndex(position);
		}

		// Get the selected item
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter item decides whether to play; an index with no item does nothing beyond
		// moving the current index.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;

			// The same play intent is reused for binding so the service connects when this
			// activity had no binding yet.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Updates the controls at once instead of waiting for the state broadcast.
			syncServiceState();
		}
	}

	/**
	 * Sets the repeat mode for the current playlist
	 * 
	 * @param mode
	 *            The new repeat mode
	 * @param toastText
	 *            Text to show in a toast to notify the user of the change
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// Set the new repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		// Update the indicator
		updateRepeatIndicator(mode);

		// Save the repeat mode to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_REPEAT_MODE, mode.name());
				// commit writes synchronously so the next getRepeatMode reads the new value.
				edit.commit();
			}
		}

		// Show the toast, if any
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the playback order for the current playlist
	 * 
	 * @param mode
	 *            The new playlist order
	 * @param toastText
	 *            Text to show in a toast to notify the user of the change
	 */
	private void setPlaybackOrder(Playlist.PlaylistMode mode, String toastText)
	{
		// Set the new shuffle mode and reshuffle the track order, if necessary
		if (currentPlaylist != null) {
			currentPlaylist.playlistMode = mode;
			// Switching to shuffle always reshuffles the local order.
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		// Make the same changes to the playlist in the AudioService, if it is active
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.playlistMode = mode;
			// The service playlist is reshuffled only when its order differs from the local one or
			// there is no local playlist, so one shuffle of a shared instance is not undone.
			if (mode == Playlist.PlaylistMode.SHUFFLE && (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true)) {
				playlist.shuffle();
			}
		}

		// Update the indicator
		updateShuffleIndicator(mode);

		// Save the playlist mode to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously so the next getPlaylistMode and the menu checks read
				// the new value.
				edit.commit();
			}
		}

		// Show the toast, if any
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Gets the repeat mode from preferences, or, if there is none, from the playlist, or, if there
	 * is no playlist, from the AudioService, or else OFF
	 * 
	 * @return The repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode;

		// Try getting the repeat mode from preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The preference default is OFF, so mode is null only when there are no preferences;
			// valueOf throws on a stored name that is not an enum constant.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		else {
			mode = null;
		}

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Gets the playlist mode from preferences, or, if there is none, from the playlist, or, if
	 * there is no playlist, from the AudioService, or else SEQUENTIAL
	 * 
	 * @return The playlist mode
	 */
	private Playlist.PlaylistMode getPlaylistMode()
	{
		Playlist.PlaylistMode mode;

		// Try getting the playlist mode from preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The preference default is SEQUENTIAL, so the fallbacks below run only when there are
			// no preferences; valueOf throws on an unknown stored name.
			mode = Playlist.PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		else {
			mode = null;
		}

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.playlistMode;
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Retrieves the preference file for this class
	 * 
	 * @return The shared preferences file for this class
	 */
	private SharedPreferences getPrefs()
	{
		// A separate named file, shared by every instance of this activity, holds the modes.
		return (getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE));
	}

	/**
	 * Saves the list scroll position and the playlist state to the preferences
	 */
	private void savePositionState()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example on an empty list, and is stored as 0.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			// The scroll position lives in this activity's own preferences, not in the shared mode
			// file.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", first);

					if (currentPlaylist != null) {
						edit.putString("playerState", currentPlaylist.playerState.name());
						edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * Shows the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share action, if necessary
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// This repeats the check and call above; only setIcon adds something.
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Show the refresh action, if necessary
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// A refresh requested before the menu existed is shown now that the item can be found.
			if (refreshPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			// Without an expandable playlist the refresh item is removed and refreshItem stays
			// null, so show and hide only flip refreshPending.
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(menuInflater, menu, false));
	}

	/**
	 * Prepares the options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Show the selected shuffle mode
		MenuItem item;
		SubMenu submenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle on item.
				item = submenu.findItem((getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Show the selected repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF and any unlisted mode check the off item.
				int modeItemId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					modeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = submenu.findItem(modeItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Handles menu item presses
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			// This item only shows a message and never scrolls to a track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return (true);
		}

		// Refresh the playlist
		if (itemId == R.id.refresh) {
			// The scroll position is saved before the list is replaced by the expanded playlist.
			savePositionState();

			expandPlaylist();

			// Log this event
			eventName();
			getActivityTitleForAnalytics();

			return (true);
		}

		// Share the current song
		if (itemId == R.id.share) {
			String shareText = "";

			// If the AudioService has a track, use its now playing text
			if (audioService != null && audioService.hasTrack()) {
				String description = audioService.getNowPlayingText();
				if (description != null && description.length() > 0) {
					// The placeholder text for no track is not shared as a track name.
					if (!description.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, description);
					}
				}

				// Append the track's address if it should be shared
				AudioItem shareItem = audioService.getCurrentItem();
				if (shareItem != null) {
					if (shareItem.hasShareableUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += shareItem.url;
					}
				}
			}

			// Otherwise use the currently selected list item
			else if (currentPlaylist != null) {
				// -1 means no selection, so the share text stays empty and the channel fallback
				// below is used.
				if (currentPlaylist.getCurrentIndex() != -1) {
					shareText = describeItem(currentPlaylist.getCurrentItem());
				}
			}

			// Use a general description of the current channel if no track-specific description is available
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ChannelNames.getName(this, channelId));
			}

			// Launch an activity to let the user share the text
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			return (true);
		}

		// Handle user selection of the menu options
		if (itemId == R.id.shuffle_mode_off) {
			setPlaybackOrder(Playlist.PlaylistMode.SEQUENTIAL, null);
			// The shuffle items fall through to the base class after the change.
			return (super.onOptionsItemSelected(item));
		}
		if (itemId == R.id.shuffle_mode_on) {
			setPlaybackOrder(Playlist.PlaylistMode.SHUFFLE, null);
			return (super.onOptionsItemSelected(item));
		}
		if (itemId == R.id.repeat_mode_off) {
			// Without a playlist the repeat choice is not stored and the base class handles the
			// item.
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return (true);
			}
			return (super.onOptionsItemSelected(item));
		}
		if (itemId == R.id.repeat_mode_single) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return (true);
			}
			return (super.onOptionsItemSelected(item));
		}
		if (itemId == R.id.repeat_mode_all) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return (true);
			}
			return (super.onOptionsItemSelected(item));
		}
		if (itemId == R.id.stop) {
			// Stop playback
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return (true);
		}

		return (super.onOptionsItemSelected(item));
	}

	/**
	 * Determines if the audio service holds the playlist that is being viewed
	 * 
	 * @return True if the service has this playlist, or false otherwise
	 */
	private boolean isServicePlayingPlaylist()
	{
		// matches with the service playlist decides whether the controls drive this playlist.
		return (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()));
	}

	/**
	 * Creates context menu items for a list item
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track position is the menu item id so onContextItemSelected can find the
				// track again.
				menu.add(CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item appears only on phone-capable devices or where there is no
			// telephony manager.
			if (showRingtoneItem && isPhoneDevice()) {
				menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem) {
				menu.add(CONTEXT_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem) {
				menu.add(CONTEXT_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem) {
				menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Processes context menu item actions
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The track index was stored as the item ID
		int fileIndex = item.getItemId();
		// An id of -1 is not a track position and goes to the base class.
		if (fileIndex != -1) {
			switch (item.getGroupId()) {
			case CONTEXT_GROUP_INFO:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(fileIndex);
					if (audioItem != null) {
						// This result is unused; the type is decided again in onPrepareDialog.
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_GROUP_SET_RINGTONE:
				if (showRingtoneItem) {
					// Below API 23 canWriteSettings is always true, so the settings page is only
					// offered from API 23 on.
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE_RINGTONE, fileIndex);
					}
					else {
						requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE_RINGTONE, fileIndex);
					}
				}
				break;
			case CONTEXT_GROUP_SET_NOTIFICATION:
				if (showNotificationItem) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE_NOTIFICATION, fileIndex);
					}
					else {
						requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE_NOTIFICATION, fileIndex);
					}
				}
				break;
			case CONTEXT_GROUP_SET_ALARM:
				if (showAlarmItem) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE_ALARM, fileIndex);
					}
					else {
						requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE_ALARM, fileIndex);
					}
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (showShareItem) {
					// Share a description of the track
					Intent intent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(fileIndex);
						if (audioItem != null) {
							String shareText = describeItem(audioItem);
							// describeItem always wraps its text, so this fallback is not reached
							// with the strings it returns.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ChannelNames.getName(this, channelId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_GROUP_CACHE_DOWNLOAD:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(fileIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate request codes keep the two pending intents from replacing each
						// other.
						int requestCode = RequestCodes.next();
						Playlist playlist = currentPlaylist;
						String trackTitle = audioItem.title;

						// Intent that plays the track once it has been downloaded
						Intent audioServiceIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.PLAY", null, this, AudioService.class);
						audioServiceIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", fileIndex);
						audioServiceIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							audioServiceIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_ID", playlist.id);
						}
						audioServiceIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_MANAGER_PREFIX", Audio464921_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							audioServiceIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TITLE", trackTitle);
						}

						// Attach an intent to load the playlist
						Intent loadAction = Audio464921_PlaylistManager.createLoadIntent(this, "Audio464921_playlist.json");
						// The load intent lets the play request find the saved playlist, even
						// after this activity is gone.
						audioServiceIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadAction, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
						if (pendingIntent != null) {
							// Start the file download to the media cache
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
							}
							else {
								Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", true);
								intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							// Log this event
							eventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_GROUP_CACHE_CANCEL:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(fileIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							// The bound branch starts a download; the fallback sends the same
							// download action without autoplay.
							cacheService.download(audioItem.url);
						}
						else {
							Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_GROUP_CACHE_REMOVE:
				if (currentPlaylist != null && cacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(fileIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case CONTEXT_GROUP_PLAY:
				playTrack(fileIndex);

				// Log this event
				eventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_GROUP_DOWNLOAD:
				playTrack(fileIndex);

				// Log this event
				eventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_GROUP_PLAY_PAUSE:
				if (audioService != null && currentPlaylist != null) {
					boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
					if (samePlaylist && currentPlaylist.isCurrentIndex(fileIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_GROUP_STOP:
				if (audioService != null && currentPlaylist != null) {
					boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
					if (samePlaylist && currentPlaylist.isCurrentIndex(fileIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_GROUP_SIZE_ON_DISK:
				if (audioService != null && currentPlaylist != null) {
					boolean updated = false;
					boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
					// Only the playing track is rewound in the player; other tracks reset their
					// saved cache position alone.
					if (samePlaylist && currentPlaylist.isCurrentIndex(fileIndex)) {
						// Rewind the current track
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(currentPlaylist.getItemUrl(fileIndex), 0);
						}
						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress2(currentPlaylist.getItemUrl(fileIndex), 0);
						updated = true;
					}
					if (updated) {
						// Update the UI
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_GROUP_DELETE_FROM_CACHE:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(fileIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						}
						else {
							Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the base class so its own context items still work.
				return (super.onContextItemSelected(item));
			}

			return (true);
		}

		return (super.onContextItemSelected(item));
	}

	private void setRingtoneWithPermission(int requestCode, int index)
	{
		// The request and track are stored because the permission result comes back in a later
		// callback.
		pendingType = requestCode;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier refusal a reason is shown first; the stored request code is
				// used if the user accepts.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio464921.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
				return;
			}

			// Attempt to get permission from the user
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			// The work continues in onRequestPermissionsResult.
			return;
		}

		switch (requestCode) {
		case PERMISSIONS_REQUEST_SET_RINGTONE_RINGTONE:
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSIONS_REQUEST_SET_RINGTONE_NOTIFICATION:
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSIONS_REQUEST_SET_RINGTONE_ALARM:
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// The pending request is cleared after a direct set so a later settings result does not
		// repeat it.
		pendingType = -1;
		pendingIndex = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and cancel; it reads which button was pressed.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {
		case PERMISSIONS_REQUEST_SET_RINGTONE_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSIONS_REQUEST_SET_RINGTONE_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSIONS_REQUEST_SET_RINGTONE_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending state is cleared for every result, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	private void requestWriteSettings(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the write settings page for this app; the answer
					// arrives in onActivityResult.
					intent.setData(Uri.parse("package:com.cysalio.saad.lamjarred.arabicsong"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		// From Marshmallow on, changing the ringtone needs the WRITE_SETTINGS permission
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	/**
	 * Fills in the track info and shows the track info dialog on the UI thread
	 * 
	 * @param item
	 *            The track
	 * @param metadata
	 *            The stream metadata, if any
	 */
	void showTrackInfo(final AudioItem item, final IcecastMetadata metadata)
	{
		// Clearing these first allows a new track info request while this result is shown.
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog shows, both on the UI
					// thread.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfo(item, metadata);

					// Initialize the scroll Y position
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The result is not used here.
					isNewStatus(item.url);
				}
			});
		}
	}

	/**
	 * Stores the track info texts for the track info dialog
	 * 
	 * @param item
	 *            The track
	 * @param metadata
	 *            The stream metadata, or null or the empty metadata if there is none
	 */
	private void setTrackInfo(AudioItem item, IcecastMetadata metadata)
	{
		// Comparing with IcecastMetadata.empty() by reference treats that shared instance as no
		// metadata.
		if (metadata != null && metadata != IcecastMetadata.empty()) {
			String separator = System.getProperty("line.separator");

			// Initialize the title field
			if (metadata.getSongTitle().length() > 0) {
				// The stream's current song is shown under the track title, after a blank line.
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			// Initialize the stream status field
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so those rows stay hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		// Initialize the description field
		trackInfoDescription = item.description;
	}

	/**
	 * Checks whether the address differs from the last one whose status fetch failed
	 */
	private boolean isNewStatus(String url)
	{
		// A null address never counts as new, so no metadata fetch starts for it.
		return (url != null && !url.equals(lastBadUrl));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			// Build the dialog
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog gettingDialog = new ProgressDialog(this);
			dialog = gettingDialog;
			gettingDialog.setMessage(getString(R.string.getting_track_info));
			gettingDialog.setIndeterminate(true);
			gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				// Cancel the track info task when the dialog is cancelled
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling with no task running leaves the dialog for the framework to
					// close.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return (dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			// Show the track info fields that have a value
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				}
				else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Restore the scroll position
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								// Posted so the scroll happens after the text is laid out;
								// scrolling earlier would be clamped to the old height.
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}

		// Start fetching the info of the selected track
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				// Live streams get server metadata; other tracks get file metadata from an asset
				// or a remote file.
				if (item.type.isLiveStream()) {
					// An address equal to lastBadUrl skips the fetch and shows the info without
					// metadata.
					if (isNewStatus(item.url)) {
						gettingTrackInfo = item;

						MetadataFetchTask.ResultListener callback = new TrackMetadataListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.url });
						return;
					}
					showTrackInfo(item, IcecastMetadata.empty());
					return;
				}

				gettingTrackInfo = item;

				TrackInfoCallback trackInfoCallback = new TrackInfoListener(this, item);

				// If the track is an asset, read the track info from it
				if (item.isAsset()) {
					AssetFetchTask audioInfoTask = new AssetFetchTask(trackInfoCallback);
					trackInfoTask = audioInfoTask;
					try {
						String path = item.url;
						String folder = currentPlaylist.assetFolder;
						// Asset tracks live in the playlist folder when it is not empty; otherwise
						// at the asset root.
						String subPath = ((folder != null) && !"".equals(folder)) ? (folder + "/" + path) : path;
						audioInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(subPath) });
					}
					catch (IOException e) {
						// If the asset cannot be opened the dialog still appears, with the plain
						// track info.
						e.printStackTrace();

						trackInfoTask = null;
						gettingTrackInfo = null;

						if (handler != null) {
							handler.post(new TrackInfoFallbackTask(this, item));
						}
					}
					return;
				}

				// Otherwise read it from the remote file
				StreamFetchTask audioInfoTask = new StreamFetchTask(trackInfoCallback);
				trackInfoTask = audioInfoTask;
				audioInfoTask.execute(new String[] { item.url });
				return;
			}
			// Without a track the progress dialog is closed right away.
			if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// After returning from settings the saved request runs again, now through the
				// storage permission check.
				if (pendingType != -1 && pendingIndex != -1) {
					setRingtoneWithPermission(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks if the device supports phone calls
	 * 
	 * @return True if the device supports phone calls or has no telephony manager, false otherwise
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// With no telephony manager the device is treated as a phone.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// Make sure external storage is available and mounted
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
				if (item != null) {
					// Live streams can't be used as sounds
					if (!item.type.isLiveStream()) {
						// Ringtones can't be set on devices without telephony
						if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// Use the service to copy the file and set the ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.assetFolder);
							intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeName(int type)
	{
		String result = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three ringtone types are valid; any other value is a programming error.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return (result);
	}

	private String describeItem(AudioItem audioItem)
	{
		String shareText = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				// Get the metadata
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				// Check which fields are valid
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// If any metadata is available, add it to the description
				if (hasArtist || hasAlbum || hasYear) {
					// The title gets a parenthesised list, e.g. "Song (Artist, Album, 2001)", with
					// absent fields left out.
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += artist;
						if (hasAlbum) {
							itemTitle += ", " + album;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasAlbum) {
						itemTitle += album;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}

				if (audioItem.hasShareableUrl()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += audioItem.url;
				}

				shareText = itemTitle;
			}
			else {
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					shareText = audioItem.url;
				}
			}
		}

		// Wrap the description in "Listening to...."
		shareText = getString(R.string.listening_to, shareText);

		return (shareText);
	}

	/**
	 * Called when a button is pressed. Player actions are sent to the AudioService with
	 * startService(), mode buttons change the playlist modes
	 * 
	 * @param v
	 *            The Android Widget that was clicked
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		// Service commands
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Set the current playlist in the service
				audioService.setPlaylist(currentPlaylist);
				audioService.resumePosition = 0;

				// Fire an intent to play the current track
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
				startService(intent);

				// Log this event
				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev) {
			if (isServicePlayingPlaylist()) {
				// Signal AudioService to play the previous track
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (currentPlaylist != null) {
				// Select the previous track
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isServicePlayingPlaylist()) {
				// Signal AudioService to play the next track
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (currentPlaylist != null) {
				// Select the next track
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		// GUI commands
		else if (viewId == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setPlaybackOrder(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaybackOrder(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Each press cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the refresh action as in progress, or remembers to do so once the menu exists
	 */
	private void showRefreshAction()
	{
		// Before the menu exists the request is remembered and applied in onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.expandActionView();

			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	/**
	 * Stops showing the refresh action as in progress
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		refreshPending = false;
	}

	/**
	 * Updates the seek bar, time texts, title and buttons from the audio service status
	 */
	private void syncServiceState()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls follow the service only when it plays this playlist; otherwise they
			// show the stopped state.
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Set the now playing text
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						// Update the seek bar position
						seekBar.setProgress(currentPosition);

						// Show the time
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					// If the player is running, start tracking player progress
					if (audioService.isPlaying()) {
						// Starts the once-a-second updater, which keeps reposting itself while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Forward seeks by the user to the service
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								// Drags move playback only when the service holds this playlist;
								// the time text follows the thumb either way.
								audioService.seekTo(progress);
							}

							// Show the new time
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{}
				});

				// Update the button state
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			// Update the button state
			updatePlayPauseButtons(false);

			// Clear the now playing text
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			resetTrackDisplay();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist
	 * 
	 * @param maxAgeMillisec
	 *            Maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long maxAgeMillisec)
	{
		Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.action.LOAD", null, this, Audio464921_PlaylistManager.class);

		// Specify the cache filename
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", "Audio464921_playlist.json");

		// Specify the maximum age of the saved playlist
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);

		startService(intent);
	}

	/**
	 * Asks the playlist manager to save the playlist to a local file
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.action.SAVE", null, this,
				Audio464921_PlaylistManager.class);
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", "Audio464921_playlist.json");
		Audio464921_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Shows either the play or pause button, depending on whether the player is actively playing
	 * 
	 * @param playing
	 *            True if the player is playing, false if it is not playing
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when the service plays this playlist.
		playing = playing && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Highlights the shuffle indicator if shuffle is on
	 * 
	 * @param mode
	 *            The new PlaylistMode
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// The shuffle drawable is not reset here, so it depends on the image already set.
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates the repeat indicator to show the new mode
	 * 
	 * @param mode
	 *            The new RepeatMode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The primary color filter is replaced by the next line at once.
				indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shows a toast with message text
	 * 
	 * @param message
	 *            The message to show
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// The toast is created once and reused
			if (toast == null) {
				// One toast is reused so a fast series of mode changes replaces its text rather
				// than stacking toasts.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the total duration text below the progress bar
	 * 
	 * @param time
	 *            The total duration of the file
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the current player progress text below the progress bar
	 * 
	 * @param time
	 *            The current playback time
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the track title and remembers it as the status text
	 * 
	 * @param trackTitle
	 *            The track title text
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Stops the blinking and makes the current time visible
	 */
	private void resetTrackDisplay()
	{
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks whether a cached file exists
	 */
	private boolean cachedFileExists(String fileName)
	{
		// Both the service and a non-empty name are needed, since the path comes from the cache
		// service.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Resets the seek bar and the current time
	 */
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Starts blinking the current time
	 */
	private void startBlinking()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track the service is on
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist matches the viewed one its index is kept; another
				// playlist is ignored unless it is the same one.
				if (!servicePlaylist.isEqualTo(currentPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The index is searched again when it is -1 or points at another item than the
					// service's current one, first by item and then by address.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = playlist.indexOf(serviceItem);
							if (index == -1) {
								index = playlist.indexOfUrl(serviceItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					// An index still -1 after the search leaves the playlist's current index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = audioService.getState();
			}
			// The playlist is handed over even when it was not reconciled above.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Updates the shuffle and repeat indicators from the current modes
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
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
	protected void onUserLeaveHint()
	{}

	/**
	 * Receives the broadcasts of the ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Listener to process playlist update messages sent by the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new playlist if it has none or the same one
				boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getPlaylistMode();

				Playlist playlist = Audio464921_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					showPlaylist();
					updateModeIndicators();

					// Save the playlist state
					savePlaylistToFile();

					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}

					syncServiceState();

					// Resume blinking if the player is paused
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is built anew by expanding.
				expandPlaylist();
			}
			else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getPlaylistMode();

				Playlist playlist = Audio464921_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					showPlaylist();
					updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Stop the progress indicator
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives the broadcasts of the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Audio service intent receiver that receives broadcasted intents for updating the button state
	 * and text display
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen's controls stay as
			// they are.
			if (!isServicePlayingPlaylist()) {
				return;
			}

			// Update the player state
			if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.STATE");
				intent.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);

				// Update the GUI
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTrackDisplay();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					resetTrackDisplay();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// The title is cleared on stop unless it already shows the no-track text.
						setTrackTitle("");
					}
					break;
				case Playing:
					syncServiceState();

					updatePlayPauseButtons(true);
					resetTrackDisplay();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so the track marks follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// Update the seek bar position
			else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}

			// Update the track title
			else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// Keep the title cleared while the service is stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			}

			// Display the error message
			else if (!"com.cysalio.saad.lamjarred.arabicsong.broadcast.TRACK_CHANGED".equals(action)
					&& "com.cysalio.saad.lamjarred.arabicsong.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the player
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio464921 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast holds.
			boolean refreshList = ((Boolean) result).booleanValue();

			if (!isCancelled() && refreshList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateViewAdapters = false;

			Playlist playlist = activity.currentPlaylist;
			if (playlist != null && activity.cacheService != null) {
				boolean downloadingEnabled = CacheSettings.isCacheEnabled();
				boolean preloadingEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Get the current track of the running AudioService
					boolean playlistIsLoaded = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					// For another playlist the empty item stands in, so no row counts as selected.
					AudioItem serviceItem = playlistIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem playlistItem = activity.currentPlaylist.getItem(i);
						if (playlistItem != null) {
							String trackUrl = playlistItem.url;
							boolean itemIsSelected = playlistItem.isSameAs(serviceItem);

							if (activity.cacheService.isTracked(trackUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
								if (cacheItem.cached) {
									// A cached item whose file is gone, or whose downloads are
									// disabled, loses its cached flag.
									if (!(downloadingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setPlayable(trackUrl, false);
										updateViewAdapters = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setPlayable(trackUrl, true);
									}
									else {
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									updateViewAdapters = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (preloadingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									// Start queued downloads
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.download(playlistItem.url);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsLoaded || !itemIsSelected)) {
									activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
									updateViewAdapters = true;
								}
							}

							// Mark the current track with the player state
							if (playlistIsLoaded && itemIsSelected) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									// Stopped tracks keep their cache state; only playing,
									// streaming or paused are written.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
								}
								updateViewAdapters = true;
							}
						}
					}
				}
				else {
					// Without an audio service only the cached flags and finished downloads are
					// reconciled.
					int trackCount = activity.currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem playlistItem = activity.currentPlaylist.getItem(i);
						if (playlistItem != null) {
							String trackUrl = playlistItem.url;
							if (activity.cacheService.isTracked(trackUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
								if (cacheItem.cached) {
									if (downloadingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setPlayable(trackUrl, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (downloadingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setPlayable(trackUrl, true);
									}
									else {
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
									}
								}
								updateViewAdapters = true;
							}
						}
					}
				}
			}
			else if (activity.currentPlaylist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			// Return true if adapters should be notified of the updates
			return (new Boolean(updateViewAdapters));
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
