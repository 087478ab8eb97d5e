/*
 * Shows one audio playlist with playback controls and keeps it in step with a bound playback
 * service and a bound cache service. The playlist is either built straight from resource arrays
 * or, when expandable, obtained from a playlist manager service that loads, expands and saves a
 * JSON file and reports back by local broadcast. onStart binds both services and registers three
 * local broadcast receivers, and onStop cancels the cache sync, unbinds the services and
 * unregisters the receivers, so everything in between relies on that pairing. Broadcasts from the
 * playback service drive the seek bar, time labels, play and pause buttons and title, but only
 * while that service is playing this activity's playlist. Context menu entries can set a track as
 * ringtone, notification or alarm sound after a two-step permission flow, share it, or open a
 * track info dialog that background fetch tasks fill.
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

/**
 * The activity is its own click listener for the transport buttons and is passed three times to
 * PlaylistAdapter, so row taps and row context menus arrive in onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio464922 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnContextItemListener {

	/**
	 * Handles results from the playlist manager. It is registered in onStart and unregistered in
	 * onStop, so results sent while the activity is stopped are not seen here; onRestart reads the
	 * manager's status and re-expands or reloads instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String status;
			Playlist.RepeatMode repeatMode;
			boolean playingSamePlaylist;
			Playlist.PlaylistMode playbackOrder;
			Playlist receivedPlaylist;
			String action = intent.getAction();
			if ("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service is bound and either holds no playlist or holds one that
				// matches this activity's playlist. Examples: a null service gives false, a
				// service with a null playlist gives true, and a service with a non-matching
				// playlist gives false. It is computed before this.playlist is replaced below, so
				// it compares against the old list.
				playingSamePlaylist = !(Audio464922.this.audioService == null || Audio464922.this.audioService.getPlaylist() != null && !Audio464922.this.audioService.getPlaylist().matches(Audio464922.this.playlist));
				// Repeat and order modes are read from preferences before the swap and then
				// written onto the loaded playlist, so the user's stored choice overrides whatever
				// modes the received playlist carried.
				repeatMode = Audio464922.this.getRepeatMode();
				playbackOrder = Audio464922.this.getPlaybackMode();
				// The manager hands over its result through a static holder rather than in the
				// intent; when that is null the whole branch does nothing.
				receivedPlaylist = Audio464922_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					Audio464922.this.playlist = receivedPlaylist;
					Audio464922.this.playlist.repeatMode = repeatMode;
					Audio464922.this.playlist.playlistMode = playbackOrder;
					// Must run after the swap above, because syncServicePlaylist compares the
					// service's list with this.playlist, which by now is the new list.
					Audio464922.this.syncServicePlaylist(Audio464922.this.playlist);
					Audio464922.this.refreshAdapter();
					Audio464922.this.updateShuffleIndicator(Audio464922.this.getPlaybackMode());
					Audio464922.this.updateRepeatIndicator(Audio464922.this.getRepeatMode());
					// Only the loaded branch saves here; the expand request already asks the
					// manager to save after expanding.
					Audio464922.this.savePlaylist();
					// When the service was on this playlist it is repointed at the new instance
					// and its resume position dropped to 0.
					if (playingSamePlaylist) {
						Audio464922.this.audioService.setPlaylist(Audio464922.this.playlist);
						Audio464922.this.audioService.resumePosition = 0;
					}
					Audio464922.this.updateMediaUi();
					// Restarts the blinking time label when the service is paused on this
					// playlist.
					if (Audio464922.this.audioService != null && Audio464922.this.isPlayingCurrentPlaylist() && Audio464922.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio464922.this.startTimeBlink();
					}
				}
			} else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was loaded, so the list is built by expanding the resource arrays
				// instead; expandPlaylist also shows the refresh spinner.
				Audio464922.this.expandPlaylist();
			} else if ("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as the loaded branch, without saving or refreshing the media
				// controls. The spinner is hidden afterwards even when no playlist arrived.
				playingSamePlaylist = !(Audio464922.this.audioService == null || Audio464922.this.audioService.getPlaylist() != null && !Audio464922.this.audioService.getPlaylist().matches(Audio464922.this.playlist));
				repeatMode = Audio464922.this.getRepeatMode();
				playbackOrder = Audio464922.this.getPlaybackMode();
				receivedPlaylist = Audio464922_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					Audio464922.this.playlist = receivedPlaylist;
					Audio464922.this.playlist.repeatMode = repeatMode;
					Audio464922.this.playlist.playlistMode = playbackOrder;
					Audio464922.this.syncServicePlaylist(Audio464922.this.playlist);
					Audio464922.this.refreshAdapter();
					Audio464922.this.updateShuffleIndicator(Audio464922.this.getPlaybackMode());
					Audio464922.this.updateRepeatIndicator(Audio464922.this.getRepeatMode());
					if (playingSamePlaylist) {
						Audio464922.this.audioService.setPlaylist(Audio464922.this.playlist);
						Audio464922.this.audioService.resumePosition = 0;
					}
				}
				Audio464922.this.hideRefreshing();
			} else if (!"com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.ERROR".equals(action)) {
					status = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.STATUS");
					if (status != null) {
						// PlaylistStatus.valueOf throws IllegalArgumentException for a status name
						// that is not one of its constants. Saving and loading errors are ignored,
						// while an expanding error hides the spinner that expandPlaylist showed.
						switch (PlaylistStatus.valueOf(status)) {
							case ERROR_SAVING:
								return;
							case ERROR_LOADING:
								return;
							case ERROR_EXPANDING:
								Audio464922.this.hideRefreshing();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Runnable that closes progress dialog 3 and then opens the track info for its item with empty
	 * metadata. It keeps a strong reference to the activity until it runs.
	 */
	static class TrackInfoFailureTask implements Runnable {

		private final Audio464922 activity;
		private final AudioItem item;

		public TrackInfoFailureTask(Audio464922 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			this.activity.removeDialog(3);
			this.activity.loadTrackInfo(this.item, IcecastMetadata.empty());
		}
	}

	/**
	 * Forwards each fetched stream metadata result to loadTrackInfo, together with the item it was
	 * created for.
	 */
	static class MetadataResultListener implements MetadataFetchTask.ResultListener {

		private final Audio464922 activity;
		private final AudioItem item;

		public MetadataResultListener(Audio464922 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		public void onPreExecute() {
		}

		public void onMetadata(IcecastMetadata result) {
			this.activity.loadTrackInfo(this.item, result);
		}

		public void onError(String streamUrl, int errorCode) {
		}
	}

	/**
	 * Same forwarding as MetadataResultListener: every metadata result goes to loadTrackInfo with
	 * the stored item.
	 */
	static class TrackInfoListener implements MetadataFetchTask.ResultListener {

		private final Audio464922 activity;
		private final AudioItem item;

		public TrackInfoListener(Audio464922 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		public void onPreExecute() {
		}

		public void onMetadata(IcecastMetadata result) {
			this.activity.loadTrackInfo(this.item, result);
		}

		public void onError(String streamUrl, int errorCode) {
		}
	}

	/**
	 * Reacts to broadcasts from the playback service. Every action is ignored unless
	 * isPlayingCurrentPlaylist is true, so a service busy with another playlist never changes this
	 * screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio464922.this.isPlayingCurrentPlaylist()) {
				String message;
				if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.STATE");
					intent.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is missing or unknown. The service is
					// expected to always send a valid PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Preparing shows the new track's now-playing text, switches to the pause
						// button, stops the blink and zeroes the bar and the time label.
						case Preparing:
							if (Audio464922.this.audioService != null) {
								Audio464922.this.setTrackTitle(Audio464922.this.audioService.getNowPlayingText());
							}
							Audio464922.this.updatePlayPauseButtons(true);
							Audio464922.this.stopTimeBlink();
							if (Audio464922.this.seekBar != null) {
								Audio464922.this.seekBar.setProgress(0);
							}
							Audio464922.this.setCurrentTimeText("0:00");
							break;
						case Stopped:
							Audio464922.this.resetPosition();
							Audio464922.this.updatePlayPauseButtons(false);
							Audio464922.this.stopTimeBlink();
							// On Stopped the title is cleared unless it already holds the no-track
							// text, so that placeholder survives a stop.
							if (Audio464922.this.statusText != null && !Audio464922.this.statusText.equals(Audio464922.this.getString(R.string.no_track))) {
								Audio464922.this.setTrackTitle("");
							}
							break;
						case Playing:
							Audio464922.this.updateMediaUi();
							Audio464922.this.updatePlayPauseButtons(true);
							Audio464922.this.stopTimeBlink();
							break;
						// Paused swaps back to the play button and starts the time label blinking;
						// Playing and Preparing stop the blink.
						case Paused:
							Audio464922.this.updatePlayPauseButtons(false);
							Audio464922.this.startTimeBlink();
							break;
						default:
							break;
					}
					// Every state change redraws all rows.
					RecyclerView.Adapter adapter = Audio464922.this.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio464922.this.seekBar != null) {
						// The position extra defaults to 0 when absent; the same value drives both
						// the bar and the formatted label.
						int position = intent.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.extra.SEEK_POSITION", 0);
						Audio464922.this.seekBar.setProgress(position);
						Audio464922.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					message = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.NOW_PLAYING_TEXT");
					// A non-empty text is shown, except that it becomes an empty string when the
					// service is Stopped and the title currently holds something other than the
					// no-track text. Example: Stopped, title "Song A", new text "Song B" leaves
					// the title blank. A null or empty text shows the no-track placeholder.
					if (message != null && message.length() != 0) {
						if (!(Audio464922.this.audioService == null || Audio464922.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio464922.this.statusText == null || Audio464922.this.statusText.equals(Audio464922.this.getString(R.string.no_track)))) {
							message = "";
						}
					} else {
						message = Audio464922.this.getString(R.string.no_track);
					}
					Audio464922.this.setTrackTitle(message);
				} else if (!"com.cysalio.saad.lamjarred.arabicsong.broadcast.TRACK_CHANGED".equals(action) && "com.cysalio.saad.lamjarred.arabicsong.broadcast.ERROR".equals(action)) {
					message = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.ERROR_MESSAGE");
					if (message != null) {
						Audio464922.this.setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Runnable that only closes progress dialog 3.
	 */
	static class NoTrackInfoTask implements Runnable {

		private final Audio464922 activity;

		public NoTrackInfoTask(Audio464922 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void run() {
			this.activity.removeDialog(3);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles each playlist row's cache record with the files on disk and,
	 * when the playback service is bound, with what is playing now. It returns whether anything
	 * changed, and onPostExecute then redraws the rows. The owner field must be set before
	 * execute, as cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio464922 owner;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			// Needs both a playlist and a bound cache service; otherwise changed stays false and
			// nothing is redrawn.
			if (this.owner.playlist != null && this.owner.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (this.owner.audioService != null) {
					// The current item is only looked up when the service plays this playlist;
					// otherwise it is AudioItem.empty(), and each row's isSameAs is checked
					// against that.
					boolean samePlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
					AudioItem item = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.owner.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled, as onStop does, and the
					// result covers only the rows handled so far.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = this.owner.playlist.getItem(i);
						if (playlistItem != null) {
							String fileUri = playlistItem.url;
							boolean isCurrentTrack = playlistItem.isSameAs(item);
							if (this.owner.audioCacheService.isTracked(fileUri)) {
								CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(fileUri);
								// A record flagged as cached becomes unplayable when caching is
								// disabled or its file is gone. Example: a cached record whose
								// file was deleted gets setPlayable(false) and sets changed to
								// true.
								if (cacheItem.cached) {
									if (!(cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName))) {
										this.owner.audioCacheService.setPlayable(fileUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
										this.owner.audioCacheService.setPlayable(fileUri, true);
									} else {
										this.owner.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued records start downloading, but
								// only for downloadable items that are not live streams.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										this.owner.audioCacheService.download(playlistItem.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
									this.owner.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. In any other service state the
							// loop moves on and changed keeps its value.
							if (samePlaylist && isCurrentTrack) {
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										this.owner.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
									} else {
										this.owner.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!this.owner.audioService.isPaused()) {
										continue;
									}
									this.owner.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; records that are
					// already consistent are skipped with continue so they do not mark a change.
					int count = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = this.owner.playlist.getItem(i);
						if (playlistItem != null) {
							String fileUri = playlistItem.url;
							if (this.owner.audioCacheService.isTracked(fileUri)) {
								CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(fileUri);
								if (cacheItem.cached) {
									if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.owner.audioCacheService.setPlayable(fileUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
										this.owner.audioCacheService.setPlayable(fileUri, true);
									} else {
										this.owner.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.owner.playlist != null) {
				AudioCacheService service = this.owner.audioCacheService;
			}
			// Boxed because the task is a raw AsyncTask whose result type is Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread after doInBackground; a cancelled task or an unchanged result
		 * leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && this.owner.recycler != null) {
				RecyclerView.Adapter adapter = this.owner.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it.
	 */
	private static final int AUDIO_WRITE_SETTINGS_REQUEST_CODE = 50;
	private static boolean firstRun = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Mirrors the title last passed to setTrackTitle. The receivers and updateMediaUi compare it
	 * with the no-track string, and it is saved under StatusText.
	 */
	private String statusText;
	/**
	 * Set from the binder in audioConnection and cleared only in onDestroy, so after onStop it can
	 * still refer to the last service while serviceBound is false.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True once bindService for the cache service succeeds; onStop unbinds only when it is set.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The running cache sync, cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by loadTrackInfo and saved and restored across
	 * recreation so the dialog can be rebuilt.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; set before showDialog(3), read by
	 * onPrepareDialog(3), and cleared when loadTrackInfo runs or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoForItem;
	/**
	 * The running fetch for dialog 3; cancelled when that dialog is cancelled and in onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URL that differsFromLastBadUrl compares against; restored from saved state under
	 * LastBad7Html.
	 */
	volatile String lastBadUrl;
	/**
	 * Whether the playlist comes from the manager service through expand, load and save rather
	 * than straight from resources; decided in onCreate by Playlist.isExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both a service and a playlist are present; consumed by
	 * refreshAdapter or onServiceConnected.
	 */
	private boolean resumeAutoPlay;
	private boolean retainingConfig;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshing runs before the options menu exists; onCreateOptionsMenu then shows
	 * the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item in the options menu; saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is meant to be on screen; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private ActionController actionController;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate picks the default channel index; used for the fallback share text.
	 */
	int stationId = -1;
	/**
	 * File type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * result; -1 in both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so onStop unbinds even if onServiceConnected
	 * never ran.
	 */
	private boolean serviceStarting = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;
	/**
	 * Which visibility the next blink tick applies.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private int rotationIndex = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
	 * and reset by whichever of refreshAdapter and onServiceConnected first sees both a playlist
	 * and a service.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef, and the checks below allow
			// audioService to be null after this assignment.
			Audio464922.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio464922.this.serviceBound = true;
			Audio464922.this.updateMediaUi();
			if (Audio464922.this.audioService != null && Audio464922.this.isPlayingCurrentPlaylist() && Audio464922.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio464922.this.startTimeBlink();
			}
			// A non-empty service list that matches ours replaces ours, so both sides share one
			// object and the adapter is pointed at it; an empty or missing service list receives
			// ours. A non-empty service list for a different playlist is left alone. Auto-resume
			// is turned off in the first two cases.
			if (Audio464922.this.playlist != null && Audio464922.this.audioService != null) {
				Playlist servicePlaylist = Audio464922.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio464922.this.playlist.matches(servicePlaylist)) {
						Audio464922.this.playlist = servicePlaylist;
						Audio464922.this.audioService.resumePosition = 0;
						Audio464922.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio464922.this.recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio464922.this.audioService.setPlaylist(Audio464922.this.playlist);
					Audio464922.this.audioService.resumePosition = 0;
					Audio464922.this.audioService.setAutoResume(false);
				}
				// A pending launch request plays its track; otherwise a pending resume request
				// plays track 0. Both flags are cleared so a later reconnection does not start
				// playback again.
				if (Audio464922.this.autoPlayTrack >= 0) {
					Audio464922.this.playTrack(Audio464922.this.autoPlayTrack);
					Audio464922.this.autoPlayTrack = -1;
					Audio464922.this.resumeAutoPlay = false;
				} else if (Audio464922.this.resumeAutoPlay) {
					Audio464922.this.playTrack(0);
					Audio464922.this.resumeAutoPlay = false;
				}
			}
			// The indicators are refreshed from the stored preferences even when there is no
			// playlist.
			Audio464922.this.updateShuffleIndicator(Audio464922.this.getPlaybackMode());
			Audio464922.this.updateRepeatIndicator(Audio464922.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio464922.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Audio464922.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio464922.this.cacheBound = true;
			// The cache service is pointed at its data file and asked to load the activity's own
			// file before the sync task starts, and that task reads the service's records.
			Audio464922.this.audioCacheService.selectFile("audio_cache.dat");
			Audio464922.this.audioCacheService.loadIfAvailable("Audio464922_cache.dat");
			Audio464922.this.cacheSyncTask = new CacheSyncTask();
			Audio464922.this.cacheSyncTask.owner = Audio464922.this;
			Audio464922.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio464922.this.cacheBound = false;
			Audio464922.this.actionController = null;
		}
	};

	// Toggles the current-time label on and off while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio464922.this.timeCurrentView != null) {
				// Trace from blinkVisible false: the first tick hides the label and flips the flag
				// to true, the next shows it and flips it back, and so on for each tick BlinkTimer
				// delivers.
				if (Audio464922.this.blinkVisible) {
					Audio464922.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					Audio464922.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Audio464922.this.blinkVisible = !Audio464922.this.blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Polls the service once per second while it plays. Each run updates the bar and
			// label, then reposts itself only if isPlaying is still true, so the chain ends on
			// pause or stop. A position of -1 shows 0:00.
			if (Audio464922.this.audioService != null && Audio464922.this.seekBar != null) {
				int position = Audio464922.this.audioService.getPosition();
				if (position != -1) {
					Audio464922.this.seekBar.setProgress(position);
					Audio464922.this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					Audio464922.this.seekBar.setProgress(position);
					Audio464922.this.setCurrentTimeText("0:00");
				}
				if (Audio464922.this.audioService.isPlaying()) {
					Audio464922.this.seekBar.postDelayed(Audio464922.this.progressRunnable, 1000L);
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio464922_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio464922_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so lookups by R.id.music_controls still work.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				// GONE: the empty stub takes no space.
				musicControls.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields for updatePlayPauseButtons; the other buttons are
		// wired once and not kept.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		this.recycler = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes cannot alter its own size, so it can
		// skip re-measuring itself.
		this.recycler.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);
		if (this.stationId == -1) {
			this.stationId = ChannelNames.getDefaultIndex(this);
		}
		boolean trackInfoPending;
		// Restores the track info dialog state and the flags written by onSaveInstanceState.
		// trackInfoPending becomes true when the dialog was showing or a fetch was in progress.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoForItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoForItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before any service connects.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack defaults to -1, meaning no track to auto-start.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.resumeAutoPlay = false;
		// A load or expand already running in the manager is not restarted; its result arrives
		// through PlaylistManagerReceiver.
		if (!Audio464922_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio464922_track_types, R.array.Audio464922_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// Passes a max age of 86400000 ms (24 hours), or 0 when the track info dialog was
				// showing or being fetched.
				loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays, with
				// the stored modes and this class as owner, and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio464922/playlist_892063_245788_464922";
				Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio464922_track_files, R.array.Audio464922_track_titles, R.array.Audio464922_track_descriptions, R.array.Audio464922_track_types);
				tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracksBuilder.playlistMode = getPlaybackMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				this.playlist = tracksBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes the flags; a restored start keeps the saved
				// values. While the manager is expanding, the spinner is requested.
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio464922_track_types, R.array.Audio464922_track_files);
			}
			if (Audio464922_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		// Uses the music stream, so the hardware volume keys control playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdController.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotationIndex = display.getRotation();
		}
		// -1 means no swatch yet, so the colors come from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * With swatchColor -1 the accent becomes the text color of the toolbar theme style, if that
	 * attribute resolves; any other value is used as given. dimColor is the style's accent color
	 * with accentColor as fallback and tints shuffle and repeat, while transport buttons, title
	 * and times get accentColor.
	 */
	private void applyToolbarTheme(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		} else {
			this.accentColor = swatchColor;
		}
		this.dimColor = this.accentColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.dimColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, toolbarTheme), this.accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// -1 means no swatch: the controls' background is left as it is, but the colors are still
		// reapplied.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The START intent binds with BIND_AUTO_CREATE, creating the service if needed;
		// serviceStarting prevents a second bind before onServiceConnected runs.
		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;
			Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the playback service; once connected it syncs the rows.
		if (!this.cacheBound) {
			this.cacheBound = bindService(new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only after onStop has cleared it, so a single instance per
		// start is registered with the local broadcast manager and unregistered again in onStop.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.broadcast.STATE_CHANGED");
			filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.POSITION_CHANGED");
			filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.TRACK_CHANGED");
			filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver,
						filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver,
						filter);
			}
		}
		// If audioService is still null this shows the idle state; onServiceConnected refreshes
		// the controls again.
		updateMediaUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdController.refresh();
			// With an expandable list, an EXPANDED status triggers a new expansion and a SAVED
			// status a load with a 24-hour max age; other statuses do nothing.
			PlaylistStatus status = Audio464922_PlaylistManager.getStatus(this);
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and the playlist's player state and index to the activity's
		// own preferences.
		savePlaylistState();
		this.retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdController.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio464922_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.serviceStarting) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// The cached views are dropped so setTrackTitle and updateMediaUi look them up again after
		// a restart.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshing();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running track info fetch and clears the service reference before the base
		// teardown.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoForItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when present; onCreate treats its presence as a fetch
		// in progress.
		if (this.pendingTrackInfoForItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoForItem);
		}
		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it shows; otherwise no
		// TrackInfoScrollY key is written and onCreate reads 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Seeds the manager's static current playlist with one built from only the id, modes and
	 * owner, then starts the EXPAND action with the four resource array ids, the JSON file name
	 * and a request to save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio464922_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio464922/playlist_892063_245788_464922";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.playlistMode = getPlaybackMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio464922_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio464922_track_files);
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio464922_track_titles);
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio464922_track_descriptions);
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio464922_track_types);
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", "Audio464922_playlist.json");
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps this.playlist into it; it returns
	 * early when there is no recycler.
	 */
	private void refreshAdapter() {
		if (this.recycler == null) {
			return;
		}
		if (this.recycler.getAdapter() == null) {
			this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio464922));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		// listIndex is the first fully visible row written by savePlaylistState, defaulting to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs both a playlist and a service. A requested track starts when the service
		// is stopped, or paused on a different playlist; for example autoPlayTrack 2 with the
		// service paused on this playlist does not play, yet the request is still cleared.
		if (this.playlist != null && this.audioService != null) {
			boolean playingSamePlaylist;
			if (this.autoPlayTrack >= 0) {
				playingSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingSamePlaylist)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Without a resume request the method returns here with resumeAutoPlay already
				// false.
				if (!this.resumeAutoPlay) {
					return;
				}
				playingSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingSamePlaylist)) {
					playTrack(0);
				}
			}
			this.resumeAutoPlay = false;
		}
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track current in the playlist. Only if the adapter has an item at that index and
	 * the service reference is set does it hand the playlist to the service and start the
	 * service's play action with TRACK_INDEX. When the service is not bound it binds with the same
	 * intent and leaves the UI refresh to onServiceConnected; otherwise updateMediaUi runs now.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
		AudioItem item = null;
		if (playlistAdapter != null) {
			item = playlistAdapter.getItem(trackIndex);
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes updateMediaUi replace the title with the
			// service's now-playing text.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceStarting = true;
				bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updateMediaUi();
		}
	}

	/**
	 * Mode preferences live in this shared file, separate from the activity's own getPreferences
	 * file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.cysalio.saad.lamjarred.arabicsong.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores REPEAT_MODE
	 * with commit, which writes synchronously. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Switching to SHUFFLE reorders the activity's list each time. The service's list takes the
	 * mode too and is shuffled only when there is no activity list or hasSameOrder returns false
	 * for it. The mode is stored under PLAYLIST_MODE.
	 */
	private void setPlaybackMode(Playlist.PlaylistMode mode, String toastText) {
		if (this.playlist != null) {
			this.playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The stored name wins and a missing key gives OFF. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant. The later fallbacks to
	 * the playlist, the service and OFF run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlaybackMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.playlistMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
	 * stored as 0. The player state and current index are written only when there is a playlist.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With the share icon disabled the share entry is removed from the menu.
		if (this.shareIconEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Always shown as an action, so the share icon sits in the toolbar.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable lists. Keeping it in refreshItem lets
		// showRefreshing expand its action view later, and a spinner requested before the menu
		// existed is shown now.
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshing();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem;
		SubMenu subMenu;
		// Checks the radio entries that match the stored modes each time the menu is prepared; any
		// repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				shuffleItem = subMenu.findItem(getPlaybackMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatMenuItem = subMenu.findItem(id);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected;
		// Returning false passes the item on to the base class as well; the shuffle entries do
		// that after applying their mode.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemSelected = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				itemSelected = true;
				break;
			// Repeat entries need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemSelected = true;
					break;
				}
				itemSelected = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemSelected = true;
					break;
				}
				itemSelected = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemSelected = true;
					break;
				}
				itemSelected = false;
				break;
			// With a service track the text is listening_to of the now-playing text, unless that
			// is empty or the no-track string, followed by a space and the item URL when
			// shareable. Without a service track it is buildShareText of the playlist's current
			// item, and if still empty the channel name.
			case R.id.share:
				String messageText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlayingText = this.audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (messageText.length() > 0) {
							messageText = messageText + " ";
						}
						messageText = messageText + currentItem.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					messageText = buildShareText(this.playlist.getCurrentItem());
				}
				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, ChannelNames.getName(this, this.stationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(shareIntent);
				itemSelected = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				itemSelected = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.PlaylistMode.SHUFFLE, null);
				itemSelected = false;
				break;
			// Stop goes to the service as an intent carrying its stop action.
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				itemSelected = true;
				break;
			default:
				itemSelected = false;
				break;
		}
		return itemSelected || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service and the playlist both exist and the service's list matches this
	 * one; most control updates are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Each entry's item id is the track index and its group id the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share), which onContextItemSelected decodes. The ringtone entry
	 * also needs a phone.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem audioItem;
		PendingIntent autoPlayIntent;
		Intent downloadIntent;
		// The item id carries the track index; -1 is not a track entry and goes to the base class.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			// Groups 1 to 3 need write-settings access first. With it the storage permission step
			// follows directly; without it the settings screen is requested and onActivityResult
			// continues from there.
			case 1:
				if (this.ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			// Shares a single row's item; the toasts cover a missing playlist or a missing item.
			case 4:
				if (this.shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							String messageText = buildShareText(audioItem);
							if (messageText.length() == 0) {
								messageText = getString(R.string.listening_to, ChannelNames.getName(this, this.stationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Stores the item and opens progress dialog 3, whose onPrepareDialog starts the fetch.
			case 6:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingTrackInfoForItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Download with auto-play: builds a PLAY intent for this track with the playlist id,
			// manager prefix and title, plus a pending load intent for the playlist file, and
			// wraps it in a PendingIntent. That goes to the bound cache service, or inside a
			// DOWNLOAD intent when unbound. Separate request codes from RequestCodes.next() keep
			// the two PendingIntents apart.
			case 11:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent play = new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.PLAY", null, this, AudioService.class);
						play.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", index);
						play.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							play.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_ID", playlist.id);
						}
						play.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_MANAGER_PREFIX", Audio464922_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							play.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TITLE", title);
						}
						Intent load = Audio464922_PlaylistManager.createLoadIntent(this, "Audio464922_playlist.json");
						play.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
						autoPlayIntent = PendingIntent.getService(this, requestCode, play, 0);
						if (autoPlayIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.enqueueDownload(audioItem.url, false, true, autoPlayIntent);
							} else {
								downloadIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download without auto-play, behind the same downloadable and non-live checks.
			case 12:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.url);
						} else {
							downloadIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; there is no intent route here.
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			// Groups 14 and 15 both play the track.
			case 14:
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the track the service is currently on within this
			// playlist.
			case 16:
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.audioService.resumePosition = 0;
					this.audioService.setAutoResume(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.audioService.resumePosition = 0;
					this.audioService.setAutoResume(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// Rewind: for the current track the service seeks to 0 and the stored progress is
			// reset; for any other track only the stored progress is reset, which needs the cache
			// service. Rows redraw only if something was reset.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean indexSelected = false;
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						this.audioService.resumePosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.getItemUrl(index), 0);
						}
						indexSelected = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.playlist.getItemUrl(index), 0);
						indexSelected = true;
					}
					if (indexSelected) {
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service or, when unbound, with a DELETE
			// intent.
			case 19:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							downloadIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", audioItem.url);
							startService(downloadIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Remembers the request, then either asks for WRITE_EXTERNAL_STORAGE with the file type as
	 * request code or, if already granted, sets the sound at once and clears the pending pair.
	 * File types 1, 2 and 3 map to sound types 1, 2 and 4, the values soundTypeLabel accepts.
	 */
	private void requestStoragePermission(int fileType, int trackIndex) {
		this.pendingPermissionRequest = fileType;
		this.pendingPermissionTrack = trackIndex;
		// Anything but PERMISSION_GRANTED asks for permission, with an explanation first when the
		// system suggests one.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio464922.this.pendingPermissionRequest = -1;
								Audio464922.this.pendingPermissionTrack = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The stored file type is the request code, so
								// onRequestPermissionsResult can tell which sound to set.
								ActivityCompat.requestPermissions(Audio464922.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio464922.this.pendingPermissionRequest);
								return;
							default:
								Audio464922.this.pendingPermissionRequest = -1;
								Audio464922.this.pendingPermissionTrack = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio464922.this.pendingPermissionRequest = -1;
						Audio464922.this.pendingPermissionTrack = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, fileType);
			return;
		}
		switch (fileType) {
			case 1:
				setAsSound(trackIndex, 1);
				break;
			case 2:
				setAsSound(trackIndex, 2);
				break;
			case 3:
				setAsSound(trackIndex, 4);
				break;
			default:
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * The same listener receives both buttons. BUTTON_POSITIVE is OK and BUTTON_NEGATIVE is
	 * Cancel, and the switch in each listener tells them apart.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		// Dismissing by back or an outside touch reaches cancelListener rather than the button
		// listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the file types from requestStoragePermission, with the same 1
		// to 1, 2 to 2, 3 to 4 mapping. The pending pair is cleared after any result, granted or
		// not.
		switch (requestCode) {
			case 1:
				// Only an explicit grant in the first result sets the sound. An empty result,
				// as from an interrupted request, does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingPermissionTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingPermissionTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingPermissionTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	private void requestWriteSettingsPermission(int fileType, int trackIndex) {
		this.pendingPermissionRequest = fileType;
		this.pendingPermissionTrack = trackIndex;
		// The OK button opens the system screen for this package's write-settings access; the
		// pending pair stays set until onActivityResult.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio464922.this.pendingPermissionRequest = -1;
						Audio464922.this.pendingPermissionTrack = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cysalio.saad.lamjarred.arabicsong"));
						Audio464922.this.startActivityForResult(intent, AUDIO_WRITE_SETTINGS_REQUEST_CODE);
						return;
					default:
						Audio464922.this.pendingPermissionRequest = -1;
						Audio464922.this.pendingPermissionTrack = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio464922.this.pendingPermissionRequest = -1;
				Audio464922.this.pendingPermissionTrack = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Below API 23 (M) there is no per-app write-settings grant, so the result is always true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Clears the task and pending item first, so dialog 3's cancel handler and onSaveInstanceState
	 * no longer see a fetch. The dialog work is posted to handler and runs in a later message on
	 * its thread.
	 */
	void loadTrackInfo(final AudioItem item, final IcecastMetadata metadata) {
		this.trackInfoTask = null;
		this.pendingTrackInfoForItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio464922.this.removeDialog(3);
					// Null, or the object IcecastMetadata.empty() returns compared by reference,
					// means no stream data: the title is the item's own and the stream block is
					// empty, which hides that section.
					if (metadata == null || metadata == IcecastMetadata.empty()) {
						Audio464922.this.trackInfoTitle = item.title;
						Audio464922.this.trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");
						// Example: item title "Radio" and song "Tune" give "Radio", two line
						// separators, then "Tune".
						if (metadata.getSongTitle().length() > 0) {
							Audio464922.this.trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
						} else {
							Audio464922.this.trackInfoTitle = item.title;
						}
						// A streamStatus of 0 is shown as offline, and any other value as online.
						String shoutcastStatus = Audio464922.this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
						// Stream block lines: status, current and unique listeners, peak, maximum,
						// then bitrate with no trailing separator.
						shoutcastStatus = shoutcastStatus + Audio464922.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + eol;
						shoutcastStatus = shoutcastStatus + Audio464922.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + eol;
						shoutcastStatus = shoutcastStatus + Audio464922.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + eol;
						Audio464922.this.trackInfoShoutcast = shoutcastStatus + Audio464922.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					}
					// Artist, album and year are cleared so their sections are hidden, and the
					// scroll resets to the top.
					Audio464922.this.trackInfoArtist = "";
					Audio464922.this.trackInfoAlbum = "";
					Audio464922.this.trackInfoYear = "";
					Audio464922.this.trackInfoDescription = item.description;
					Audio464922.this.trackInfoScrollY = 0;
					Audio464922.this.showingTrackInfo = true;
					Audio464922.this.showDialog(2);
					// Returns whether the uri differs from lastBadUrl. The result is not
					// used.
					Audio464922.this.differsFromLastBadUrl(item.url);
				}
			});
		}
	}

	/**
	 * False for a null url; otherwise true unless it equals lastBadUrl, so a null lastBadUrl makes
	 * every non-null url count as different.
	 */
	private boolean differsFromLastBadUrl(String url) {
		return url != null && !url.equals(this.lastBadUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while
		// fetching. Both are filled or started in onPrepareDialog, which runs on every showDialog.
		switch (id) {
			case 2:
				// Inflated without a parent and kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio464922.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio464922.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels a running fetch and removes the
						// dialog, so the next showDialog(3) builds a new one.
						if (Audio464922.this.trackInfoTask != null) {
							Audio464922.this.trackInfoTask.cancel(true);
							Audio464922.this.trackInfoTask = null;
							Audio464922.this.pendingTrackInfoForItem = null;
							Audio464922.this.removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Fills each section from the saved fields; an empty or null field hides its heading,
			// line and text with GONE so no blank gap remains.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View sectionHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View sectionLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView sectionText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(this.trackInfoArtist);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				sectionHeading = this.trackInfoView.findViewById(R.id.album_heading);
				sectionLine = this.trackInfoView.findViewById(R.id.album_line);
				sectionText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(this.trackInfoAlbum);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				sectionHeading = this.trackInfoView.findViewById(R.id.year_heading);
				sectionLine = this.trackInfoView.findViewById(R.id.year_line);
				sectionText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(this.trackInfoYear);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				sectionHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				sectionLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				sectionText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(this.trackInfoShoutcast);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				sectionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				sectionLine = this.trackInfoView.findViewById(R.id.description_line);
				sectionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(this.trackInfoDescription);
						sectionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll applies after the new text has been laid out.
							// It restores trackInfoScrollY, which loadTrackInfo sets to 0 and
							// onSaveInstanceState records, and happens only when a description is
							// shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio464922.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Starts the fetch for the pending item: live streams use MetadataFetchTask, assets
			// AssetFetchTask on an opened file descriptor, and any other item StreamFetchTask on
			// its URL.
			AudioItem item = this.pendingTrackInfoForItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// The stream is fetched only if its uri differs from lastBadUrl.
					// Otherwise the info opens with empty metadata.
					if (differsFromLastBadUrl(item.url)) {
						this.pendingTrackInfoForItem = item;
						MetadataFetchTask.ResultListener listener = new Audio464922_MetadataListener(this, item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						this.trackInfoTask = fetchTask;
						fetchTask.execute(new String[] { item.url });
						return;
					}
					// The skip path still goes through loadTrackInfo, which closes dialog 3 and
					// opens dialog 2.
					loadTrackInfo(item, IcecastMetadata.empty());
					return;
				}
				this.pendingTrackInfoForItem = item;
				TrackInfoCallback listener = new Audio464922_TrackInfoListener(this, item);
				if (item.isAsset()) {
					AssetFetchTask assetTrackInfoTask = new AssetFetchTask(listener);
					this.trackInfoTask = assetTrackInfoTask;
					try {
						String url = item.url;
						// The playlist is still loading when a rotation restores this dialog.
						String assetFolder = this.playlist != null ? this.playlist.assetFolder : null;
						// Example: asset folder "audio" and url "a.mp3" open "audio/a.mp3"; a null
						// or empty folder opens the url as it is.
						String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + url : url;
						assetTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// On an asset that cannot be opened, the fetch state is cleared and a
						// fallback task is queued on handler.
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoForItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio464922_TrackInfoFallback(this, item));
						}
						return;
					}
				}
				StreamFetchTask urlTrackInfoTask = new StreamFetchTask(listener);
				this.trackInfoTask = urlTrackInfoTask;
				urlTrackInfoTask.execute(new String[] { item.url });
				return;
			}
			// With no pending item, a task is queued on handler so it runs after this call returns
			// rather than inside dialog preparation.
			if (this.handler != null) {
				this.handler.post(new Audio464922_TrackInfoError(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with access now granted the pending request moves
		// on to the storage permission step; otherwise it is dropped. resultCode is not checked,
		// since canWriteSettings is read again.
		if (requestCode == AUDIO_WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
					requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager is treated as having a phone. PHONE_TYPE_NONE is treated as having no
		// phone.
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and for ringtones (type 1) a phone; each failure shows a toast. Otherwise
	 * SetRingtoneService receives the item, the playlist's asset folder and the type. Example:
	 * type 2 on a device without a phone passes, since only type 1 needs one.
	 */
	private void setAsSound(int trackNumber, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(trackNumber)) {
					audioItem = this.playlist.getItem(trackNumber);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || soundType != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
						intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than 1, 2 or 4.
	 */
	private String soundTypeLabel(int soundType) {
		switch (soundType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)",
	 * followed by a space and the URL when shareable. A row without a title falls back to its URL.
	 * The result is always wrapped in the listening_to format.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				if (item.hasShareableUrl()) {
					text = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					text = title;
				}
			} else if (item.url != null && item.url.length() > 0) {
				text = item.url;
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands this playlist to the service and starts its current index, or 0 when
			// there is no playlist.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the selection in the local playlist moves and the rows redraw.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getPlaybackMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaybackMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// toast.
				switch (getRepeatMode()) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Before the menu exists there is no refreshItem, so the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		if (this.refreshItem != null) {
			this.refreshItem.expandActionView();
			this.startProgressWhenReady = false;
			return;
		}
		this.startProgressWhenReady = true;
	}

	private void hideRefreshing() {
		if (this.refreshItem != null) {
			this.refreshItem.collapseActionView();
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on every call. Without a service playing this playlist it shows
	 * the idle state: disabled bar, play button, 0:00 times, the no-track title, no blink.
	 * Otherwise the bar's max is the duration, and position, times and buttons come from the
	 * service.
	 */
	private void updateMediaUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The service's text replaces the title only when no title view is cached or the
				// title is null or the no-track string, so a title set by a broadcast is kept.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				if (position != -1) {
					this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int positionTotal = this.audioService.getDuration();
				// A duration of -1 shows 0:00.
				if (positionTotal != -1) {
					setTotalTimeText(TimeFormatter.format(positionTotal));
				} else {
					setTotalTimeText("0:00");
				}
				// Starts the one-second progress polling while playing.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressRunnable, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					// Only user drags count; the service seeks only for this playlist, while the
					// label follows the thumb either way.
					if (fromTouch && Audio464922.this.audioService != null) {
						if (Audio464922.this.isPlayingCurrentPlaylist()) {
							Audio464922.this.audioService.seekTo(progress);
						}
						Audio464922.this.setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.action.LOAD", null, this, Audio464922_PlaylistManager.class);
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", "Audio464922_playlist.json");
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.action.SAVE", null, this, Audio464922_PlaylistManager.class);
		intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", "Audio464922_playlist.json");
		// The playlist reaches the manager through its static setter before the SAVE intent
		// starts, since the intent carries only the file name.
		Audio464922_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only when isPlaying is true and the
		// service is on this playlist.
		boolean current = isPlaying && isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (current) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (current) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE only recolors with the accent and keeps the current drawable; other modes
			// reset the icon and dim it.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK gets the repeat-one icon; ALL_TRACKS and ONE_TRACK end tinted with
			// accentColor, OFF and any other mode with dimColor.
			switch (mode) {
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		// One Toast is created lazily and reused, so each message replaces the text of the same
		// toast object.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the comparisons in the
		// receivers and updateMediaUi see the latest title.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void stopTimeBlink() {
		// Stopping also forces the label visible, since a blink tick may have left it hidden.
		if (this.blinkController != null && this.timeCurrentView != null) {
			this.blinkController.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	private void resetPosition() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean cachedFileExists(String fileName) {
		// False with no cache service or with a null or empty name; otherwise checks whether the
		// path the cache service gives for the name exists.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands a freshly loaded playlist to the service, carrying over the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// With a service list that is neither equal to this.playlist nor matching the new
				// list, nothing is handed over.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's own index is kept if it still points at the service's
					// current item; otherwise the current item is looked up in the new list by
					// item, then by URL, or -1 if the service has none. Example: service index -1
					// and the current item at position 4 of the new list gives 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or outside the new list leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state whenever the service had a list;
				// with none it is handed over as it is.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.resumePosition = 0;
		}
	}

}
