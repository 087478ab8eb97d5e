/*
 * Runs the audio playlist screen. It shows the tracks in a RecyclerView, a transport bar with a
 * seek bar and play, pause, previous, next, shuffle and repeat buttons, and a context menu of
 * actions for each track. Playback lives in AudioService and download state in AudioCacheService.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * each of those steps. The track list is built straight from resource arrays or, when it is
 * expandable, comes from Audio464919_PlaylistManager, which loads, expands and saves a JSON copy
 * and hands the Playlist over through a static slot. Ringtone actions pass through a
 * write-settings step and then a storage-permission step, and track info uses managed dialogs that
 * are restored after rotation.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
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
 * Serves as the click listener for the transport buttons and as the adapter's row-tap and
 * row-context-menu callback; refreshAdapter passes this activity for all three listener arguments
 * of PlaylistAdapter.
 */
public class Audio464919 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnContextItemListener
{
    private static boolean firstInstance = true;

    /**
     * Shared by all instances; isParentReachable asks it, with a fixed style name, whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    // Maximum age of the saved playlist file before it is reloaded (24 hours).
    private static final long PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Obtained in onCreate before any receiver is registered; every receiver registered on it in
     * onStart is unregistered from it again in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from bindService's return value and again when the connection arrives; onStop unbinds
     * only while it is set, and onStart binds again only while it is clear.
     */
    private boolean cacheBound;
    /**
     * Created each time the cache service connects and cancelled in onStop; its loop tests
     * isCancelled between rows, so a cancel ends the scan early.
     */
    private Audio464919.PlaylistLoadTask playlistLoadTask;
    /**
     * Chooses between building the list directly from resources and going through the playlist
     * manager (load, expand, save). It is saved in the instance state so that a restart during a
     * load keeps the same choice.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the playback service exist; whichever of
     * onServiceConnected or refreshAdapter first sees both consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last swatch color from onToolbarSwatchReady, painted as the background of the controls bar.
     */
    private int toolbarSwatchColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view acts as the busy indicator; null before the menu
     * is built or when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds a request to show the busy indicator that arrived before the menu existed;
     * onCreateOptionsMenu applies it, and it is carried across rotation in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Stays -1 until onCreate picks the default index; names the channel in share text when a
     * track gives none.
     */
    int themeId = -1;
    /**
     * List shown in the rows. It is replaced by the manager's result, or by the service's own
     * object when matches reports that the two agree.
     */
    private Playlist playlist;
    private ActionController playlistLoader;
    /**
     * Set from the binder on connection and cleared only in onDestroy, so after a disconnect it
     * can still be non-null while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Set on cache-service connection; every use is guarded by a null check, and actions fall back
     * to sending intents to the service while it is null.
     */
    private AudioCacheService audioCacheService;
    private Audio464919.AudioServiceReceiver audioServiceReceiver;
    private Audio464919.SetRingtoneReceiver ringtoneReceiver;
    private Audio464919.PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when no view exists. It is saved in the instance
     * state and compared against the no-track placeholder to decide whether a title may be
     * replaced.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the shown one
     * instead of queuing a second toast.
     */
    private Toast toast;
    /**
     * Tint for the main buttons and texts; applyThemeColors replaces the constructor's starting
     * value with the theme or swatch text color.
     */
    private int normalColor;
    /**
     * Tint for the shuffle and repeat indicators: the theme accent when one resolves, otherwise
     * the same as normalColor.
     */
    private int activeColor;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are clear, which prevents a second bind while the
     * first is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches for the row context actions; each one both hides its menu entry in
     * onCreateTrackContextMenu and blocks its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When true the share entry stays in the options menu and is shown in the toolbar; when false
     * it is removed.
     */
    private boolean shareMenuEnabled;
    /**
     * Blink phase of the current-time label; the blink runnable shows or hides the label from this
     * value and then flips it.
     */
    private boolean titleVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; track-info
     * results are moved through it before dialogs are touched.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played and reset
     * to -1 by whichever of onServiceConnected or refreshAdapter first sees both a playlist and
     * the service.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Started while this screen's list is paused and stopped by resetTitleMarquee.
     */
    private BlinkTimer titleMarquee;
    /**
     * Self-rescheduling poll that copies the service position into the seek bar and time label
     * once a second while the service plays.
     */
    private Runnable progressUpdater;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and searched again in
     * onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * True from the moment the track-info dialog is shown until it is dismissed with OK or
     * cancelled; saved so its content and scroll offset come back after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Section texts of the track-info dialog, filled by applyTrackInfo; a null or empty value
     * hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info content, read from the view on save and reapplied
     * after layout when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * volatile, so a write made on another thread is seen here; a live-stream URL equal to it
     * skips the metadata fetch and opens the dialog with empty metadata.
     */
    volatile String lastBadUrl;
    /**
     * Item whose info is being fetched: set before the spinner is shown, read when the spinner is
     * prepared, and saved in the instance state so that a restored spinner can fetch again.
     */
    AudioItem pendingItem;
    /**
     * Fetch running for the track-info dialog; cancelled when the spinner is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Managed dialog ids: onCreateDialog builds each dialog once, and onPrepareDialog fills it on
     * every showDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_LAST_BAD_URL = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's own preferences, written by savePlaybackState; refreshAdapter reads
     * the list index back to restore the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Storage-permission request codes; each code also stands for the sound type to set, so
     * onRequestPermissionsResult can tell which action asked.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult continues the ringtone
     * flow when that screen returns.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Purpose and row of the permission flow in progress. Both go back to -1 whenever the flow
     * ends, in any way, and onActivityResult continues only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Sets defaults and builds the two service connections and the runnables; they capture this
     * activity and must exist before onStart binds.
     */
    public Audio464919() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.normalColor = -536870913;
        this.activeColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName component, IBinder binder) {
                Audio464919.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio464919.this.serviceBound = true;
                Audio464919.this.updatePlayerUi();
                Audio464919.isLoggingEnabled();
                if (Audio464919.this.audioService != null && Audio464919.this.isCurrentPlaylistPlaying() && Audio464919.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio464919.this.startTitleMarquee();
                }

                // Reconciles playlists only when both sides exist; with no playlist yet,
                // refreshAdapter carries out the same auto-play step once the playlist arrives.
                if (Audio464919.this.playlist != null && Audio464919.this.audioService != null) {
                    Playlist servicePlaylist = Audio464919.this.audioService.getPlaylist();
                    // A non-empty service list that matches this one is adopted, so both sides
                    // share one current index and state, and the adapter is switched to it. An
                    // absent or empty service list receives this screen's list instead.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio464919.this.playlist.matches(servicePlaylist)) {
                            Audio464919.this.playlist = servicePlaylist;
                            Audio464919.this.audioService.resumePosition = 0;
                            Audio464919.this.audioService.setAutoResume(Audio464919.isAutoPlayEnabled());
                            Audio464919.isAutoPlayEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio464919.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio464919.this.audioService.setPlaylist(Audio464919.this.playlist);
                        Audio464919.this.audioService.resumePosition = 0;
                        Audio464919.this.audioService.setAutoResume(Audio464919.isAutoPlayEnabled());
                    }

                    Audio464919.isAutoPlayEnabled();
                    // A track named by the launching intent takes priority over the general
                    // pending request, which starts track 0; both are consumed so that a later
                    // reconnect does not play again.
                    if (Audio464919.this.autoPlayTrack >= 0) {
                        Audio464919.this.playTrack(Audio464919.this.autoPlayTrack);
                        Audio464919.this.autoPlayTrack = -1;
                        Audio464919.this.autoPlayPending = false;
                    } else if (Audio464919.this.autoPlayPending) {
                        Audio464919.this.playTrack(0);
                        Audio464919.this.autoPlayPending = false;
                    }
                }

                // Redraws the shuffle and repeat icons from the stored modes once the service is
                // known.
                Audio464919.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag drops; audioService keeps its last value, which is why
                // playTrack binds again when serviceBound is false.
                Audio464919.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // On connection the cache service is pointed at its cache file and given the saved
                // cache file if one exists. A background scan then reconciles each row's cache
                // state with the files on disk and with the playback service.
                Audio464919.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio464919.this.cacheBound = true;
                Audio464919.this.audioCacheService.selectFile("audio_cache.dat");
                Audio464919.this.audioCacheService.loadIfAvailable("Audio464919_cache.dat");
                Audio464919.this.playlistLoadTask = new PlaylistLoadTask();
                Audio464919.this.playlistLoadTask.activity = Audio464919.this;
                Audio464919.this.playlistLoadTask.execute();
                Audio464919.isAutoPlayEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio464919.this.cacheBound = false;
                Audio464919.this.playlistLoader = null;
                Audio464919.isAutoPlayEnabled();
            }
        };
        // Blinks the current time while playback is paused.
        this.titleMarquee = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Skips silently until setCurrentTimeText has looked up the time view.
                if (Audio464919.this.currentTimeView != null) {
                    if (Audio464919.this.titleVisible) {
                        Audio464919.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio464919.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio464919.this.titleVisible = !Audio464919.this.titleVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Polling ends when the service reference is gone or when onStop has dropped the
                // seek bar.
                if (Audio464919.this.audioService != null) {
                    if (Audio464919.this.seekBar != null) {
                        int position = Audio464919.this.audioService.getPosition();
                        // A position of -1 means none is known; ProgressBar clamps it into the
                        // bar's range and the label shows 0:00.
                        if (position != -1) {
                            Audio464919.this.seekBar.setProgress(position);
                            Audio464919.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio464919.this.seekBar.setProgress(position);
                            Audio464919.this.setCurrentTimeText("0:00");
                        }

                        // Reschedules itself only while the service is playing, so a pause or stop
                        // ends the loop until updatePlayerUi starts it again.
                        if (Audio464919.this.audioService.isPlaying()) {
                            Audio464919.this.seekBar.postDelayed(Audio464919.this.progressUpdater, 1000L);
                        }
                        return;
                    }

                    Audio464919.isLoggingEnabled();
                }
            }
        };
    }

    /**
     * Looks the seek bar up again if onStop dropped it, sets it to zero and writes 0:00 to the
     * current-time label.
     */
    private static void resetSeekBar(Audio464919 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }

        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }

        activity.setCurrentTimeText("0:00");
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise asks the service
     * for the full path and checks that the file exists.
     */
    private static boolean isCacheFileExisting(Audio464919 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    private static boolean isProgressUpdateEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * Fixed to false; the playback connection passes it to setAutoResume, so the service is told
     * not to resume on its own.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Builds the event name from the lower-cased activity type followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background scan started on each cache-service connection. It brings every row's cache flags
     * in line with the files on disk and, when the playback service is connected, with what that
     * service is playing. activity must be assigned before execute.
     */
    final class PlaylistLoadTask extends AsyncTask<Object, Void, Boolean> {
        Audio464919 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Reads the activity's fields directly from the worker thread; a cancel from onStop is
            // noticed between rows.
            Playlist currentPlaylist = this.activity.playlist;
            boolean refreshViews = false;

            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Check cache status for all items in playlist.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The service's current item counts only when this list is the service's list;
                    // otherwise an empty item is used, so no row matches as the one playing.
                    boolean isServicePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentPlayItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean currentPlayback = playlistItem.isSameAs(currentPlayItem);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(url);
                                // A cached row whose file is gone, or any cached row while caching
                                // is switched off, is marked unplayable. For example, cached is
                                // true and the file was deleted, so setPlayable(url, false) runs
                                // and the rows are redrawn.
                                if (item.cached) {
                                    if (!(cacheEnabled && Audio464919.isCacheFileExisting(this.activity, item.fileName))) {
                                        this.activity.audioCacheService.setPlayable(url, false);
                                        refreshViews = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Audio464919.isCacheFileExisting(this.activity, item.fileName)) {
                                        this.activity.audioCacheService.setPlayable(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    refreshViews = true;
                                }

                                // state is read after the updates above. With auto-download on, a
                                // QUEUED row starts downloading unless it cannot be downloaded or
                                // is a live stream. A PLAYING or STREAMING mark on a row the
                                // service is not playing becomes STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(playlistItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !currentPlayback)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refreshViews = true;
                                }
                            }

                            // If the audio service is playing or
                            // streaming this track, set its status appropriately.
                            if (isServicePlaylist && currentPlayback) {
                                // For the row the service is playing, isStreaming picks STREAMING
                                // or PLAYING; a paused service marks the row PAUSED, and a stopped
                                // service leaves the state set above.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    refreshViews = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refreshViews = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run, since no row can be
                    // identified as playing.
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(url);
                                if (item.cached) {
                                    // A cached row whose file exists and with caching on needs no
                                    // change and does not cause a redraw.
                                    if (cacheEnabled && Audio464919.isCacheFileExisting(this.activity, item.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setPlayable(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && Audio464919.isCacheFileExisting(this.activity, item.fileName)) {
                                        this.activity.audioCacheService.setPlayable(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshViews = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // True when any row's cache state changed, so that onPostExecute redraws the list.
            return new Boolean(refreshViews);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread and redraws every row unless the task was cancelled or
            // nothing changed; the adapter reads the updated cache states.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the playback service while keeping the playing
     * item in place. Callers have already stored the new list in activity.playlist, so isEqualTo
     * compares the service list with it. If the service holds a list that does not match the new
     * one, the method returns and the service keeps its own list.
     */
    private static void syncPlaylist(Audio464919 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if the item at that index is the one
                    // it is playing. Otherwise the playing item is searched for in the new list,
                    // first as an item and then by URL. For example, the service plays index 3,
                    // expansion moved that item to 5, so indexOf returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's play state, so rows and buttons draw the same
                // state after the swap.
                newPlaylist.playerState = activity.audioService.getState();
            }

            // Also reached when the service had no list: the new list is handed over and the
            // resume position is set to 0.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.resumePosition = 0;
        }
    }

    /**
     * Both modes are read from the stored preferences, so the icons follow the saved choice.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getPlaybackOrder());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void startTitleMarquee() {
        if (this.titleMarquee != null) {
            this.titleMarquee.start();
        }
    }

    /**
     * Each menu entry carries the row position as its item id and the action as its group id, as
     * set in onCreateTrackContextMenu. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is kept in pendingItem and the spinner is shown; onPrepareDialog
        // starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 set the row as ringtone, notification sound or alarm sound.
            // Write-settings access is checked first and storage access second, and both paths end
            // in applyRingtone with the matching sound type.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        break;
                    }
                    requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        break;
                    }
                    requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                        break;
                    }
                    requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                }
                break;
            // Shares the row's text, or the channel name when that text is empty, as plain text
            // through an ACTION_SEND intent; a missing playlist or item shows a toast and nothing
            // is sent.
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, ChannelNames.getName(this, this.themeId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download and then play, only for downloadable rows that are not live streams. A play
            // intent for AudioService carries the row index, player type 0, playlist id, manager
            // action prefix and title, and also a PendingIntent holding the manager's load request
            // for the saved playlist file.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh code from RequestCodes.next(); the
                        // system treats PendingIntents with equal intents and equal request codes
                        // as one, so distinct codes keep the two from replacing each other.
                        int autoPlayRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_MANAGER_PREFIX", Audio464919_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio464919_PlaylistManager.createLoadIntent(this, "Audio464919_playlist.json");
                        playIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
                        // With the cache service bound the download is queued through its method;
                        // otherwise a DOWNLOAD intent starts the service with the same URL,
                        // autoplay flag and PendingIntent.
                        if (autoPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent download = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", audioItem.url);
                                download.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", true);
                                download.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(download);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same downloadable and live-stream checks, and the same choice
            // between the bound service and an intent, but without autoplay.
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(selectedItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", selectedItem.url);
                            serviceIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both start the row the same way a tap does.
            case 14:
                this.playTrack(index);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 15:
                this.playTrack(index);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current item of the list the service
            // holds; the resume position is zeroed and auto-resume turned off before the intent
            // goes out.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart: the current row seeks to 0 and its stored progress is zeroed. Any other row
            // only has its stored progress zeroed, which needs the cache service. The rows redraw
            // when either of these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean shouldNotifyDataSetChanged = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getItemUrl(index), 0);
                        }
                        shouldNotifyDataSetChanged = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getItemUrl(index), 0);
                        shouldNotifyDataSetChanged = true;
                    }

                    if (shouldNotifyDataSetChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service or, without one, through a DELETE
            // intent to the cache service.
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(selectedItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI", selectedItem.url);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Storage step of the ringtone flow. The type and row are kept in fields because the
     * permission callback returns only the request code, and the type itself serves as that code.
     * With the permission already granted, the sound is set at once and the pending pair is
     * cleared.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        // Any value other than PERMISSION_GRANTED means storage access is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains the request first; only the
            // positive button goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button goes on to request the permission, using the
                            // stored type as the request code.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio464919.this.pendingPermissionType = -1;
                                Audio464919.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio464919.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio464919.this.pendingPermissionType);
                                break;
                            default:
                                Audio464919.this.pendingPermissionType = -1;
                                Audio464919.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio464919.this.pendingPermissionType = -1;
                        Audio464919.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // The answer arrives in onRequestPermissionsResult; the pending fields stay set until
            // then.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }

        // Type 1, 2 or 3 maps to ringtone, notification or alarm; any other value does nothing.
        switch (permissionType) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                this.applyRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                this.applyRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                this.applyRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; back or a
     * touch outside the dialog reaches the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesCallback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesCallback).setNegativeButton(android.R.string.cancel, yesCallback)
                .setOnCancelListener(cancelCallback).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Write-settings step. The positive button opens the system screen for this app's
     * write-settings access, and onActivityResult then continues with the kept type and row; the
     * negative button or back clears them.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio464919.this.pendingPermissionType = -1;
                        Audio464919.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cysalio.saad.lamjarred.arabicsong"));
                        Audio464919.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        Audio464919.this.pendingPermissionType = -1;
                        Audio464919.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio464919.this.pendingPermissionType = -1;
                Audio464919.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Below Android 6.0 write-settings access comes with installation, so only newer versions
     * check it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Result hook of the track-info fetch. The task and pending item are cleared at once so that a
     * rotation does not restart the fetch; the dialog work is posted to the handler, so it runs on
     * the activity's thread whatever thread called this.
     */
    void loadTrackInfo(final AudioItem item, final IcecastMetadata meta) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio464919.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio464919.applyTrackInfo(Audio464919.this, item, meta);
                    Audio464919.this.trackInfoScrollY = 0;
                    Audio464919.this.showingTrackInfo = true;
                    Audio464919.this.showDialog(DIALOG_TRACK_INFO);
                    Audio464919.this.isNewTrack(item.url);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. Metadata counts only when it is non-null and not the same object
     * that empty() returns. A current song is added to the title after a blank line: title Radio
     * and song Tune give Radio, two line separators, Tune. The status block lists online state,
     * listeners, peak, maximum and bitrate, one per line.
     */
    private static void applyTrackInfo(Audio464919 activity, AudioItem item, IcecastMetadata metadata) {
        if (metadata != null && metadata != IcecastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.title;
            }

            activity.trackInfoShoutcast = new StringBuilder()
                    .append(activity.getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }

        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    private boolean isNewTrack(String trackUri) {
        // Compares the URL with the last stream URL whose status fetch failed. A null URL never
        // counts as new.
        return trackUri != null && !trackUri.equals(this.lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio464919.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio464919.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Indeterminate spinner shown during the fetch. Cancelling it stops a running task,
            // forgets the item and removes the dialog, so the next request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio464919.this.metadataTask != null) {
                            Audio464919.this.metadataTask.cancel(true);
                            Audio464919.this.metadataTask = null;
                            Audio464919.this.pendingItem = null;
                            Audio464919.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filling is skipped when the dialog is not marked as showing or its view is missing.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the no-title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description all follow one pattern: a non-empty
                // value shows its heading, divider and text, and anything else hides all three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio464919.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata unless their URL is the last one that failed; in
            // that case the dialog opens at once with empty metadata.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewTrack(item.url)) {
                        this.pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio464919_MetadataListener(this, item));
                        this.metadataTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    this.loadTrackInfo(item, IcecastMetadata.empty());
                    return;
                }

                // Other items have their tags read: assets through an asset file descriptor,
                // everything else by URL.
                this.pendingItem = item;
                TrackInfoCallback listener = new Audio464919_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetFetchTask task = new AssetFetchTask(listener);
                    this.metadataTask = task;
                    try {
                        String fileName = item.url;
                        // The playlist is still loading when a rotation restores this dialog.
                        String folder = this.playlist != null ? this.playlist.assetFolder : null;
                        // A null or empty folder uses the item URL as the asset path; otherwise
                        // folder and name are joined, so folder audio and a.mp3 give audio/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and the
                        // dialog falls back to the item's own data.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            // Show whatever the playlist item itself provides.
                            this.handler.post(new Audio464919_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                StreamFetchTask task = new StreamFetchTask(listener);
                this.metadataTask = task;
                task.execute(new String[]{item.url});
                return;
            }

            // No pending item, for example after a restore without one: the spinner is removed
            // and a toast says the info could not be got.
            if (this.handler != null) {
                this.handler.post(new Audio464919_TrackInfoError(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted and a request is pending,
        // the flow goes on to the storage step; if access is still missing, the pending pair is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having telephony. Only PHONE_TYPE_NONE
        // counts as a device without a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid row, not a
     * live stream and, for ringtones only, a device with a phone. Each failure shows a toast.
     * Success hands the item, asset folder and type to SetRingtoneService, whose result actions
     * are registered in onStart.
     */
    private void applyRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds share text for an item. With a title, any artist, album and year follow in
     * parentheses, separated by commas: title Song, artist Singer and album Best give Song
     * (Singer, Best). A shareable URL is added after a space. Without a title the URL alone is
     * used, and with neither the text stays empty. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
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

                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with a fixed style name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio464919_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // Sets the main layout; the views that onCreate looks up come from it.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio464919_activity_title);

        // The controls layout is inflated into the stub; a stub that inflates nothing is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton) this.findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) this.findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // use a linear layout manager
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean haveTrackInfoTitle = false;
        if (this.themeId == -1) {
            this.themeId = ChannelNames.getDefaultIndex(this);
        }

        // Restores dialog and progress state. haveTrackInfoTitle records that a track-info dialog
        // or spinner is being restored, which changes the age limit of the playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            haveTrackInfoTitle = this.showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_URL);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                haveTrackInfoTitle = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent; a valid index is played once both the service and
            // the playlist are ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is started here.
        if (!Audio464919_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio464919_track_types, R.array.Audio464919_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // On a normal start the saved copy may be up to 24 hours old; when a track-info
                // dialog or spinner is being restored, 0 is passed as the age limit instead.
                this.loadPlaylistFile(!this.showingTrackInfo && !haveTrackInfoTitle ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // A plain list is built straight from the resource arrays with the stored shuffle
                // and repeat modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio464919/playlist_892063_245788_464919";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio464919_track_files,
                        R.array.Audio464919_track_titles, R.array.Audio464919_track_descriptions, R.array.Audio464919_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = this.getPlaybackOrder();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start the flags are worked out here; after a restore they come from the
            // bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio464919_track_types, R.array.Audio464919_track_files);
            }

            if (Audio464919_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // save the current rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors use the theme's own colors.
        this.applyThemeColors(-1);
    }

    /**
     * A color of -1 takes the toolbar theme's text color, and any other value is used as given;
     * opaque white is also -1 as an int, so it too selects the theme path. The main buttons and
     * time texts get normalColor, and the shuffle and repeat indicators get activeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.normalColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeRes));
            }
        } else {
            this.normalColor = color;
        }

        this.activeColor = this.normalColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.activeColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, themeRes), this.normalColor);
        }

        ImageView playControl = (ImageView) this.findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseControl = (ImageView) this.findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.normalColor);
        }

        ImageView prevControl = (ImageView) this.findViewById(R.id.prev);
        if (prevControl != null) {
            prevControl.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextControl = (ImageView) this.findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleControl = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleControl != null) {
            shuffleControl.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatControl = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatControl != null) {
            repeatControl.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent uses the START action with player type 0.
            Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE makes binding also create the service.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the playback service. Once connected it syncs the rows.
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a bind that fails is tried again on the
            // next start.
            this.cacheBound = this.bindService(new Intent("com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, which onStop restores, so each
        // one is registered once per start.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.broadcast.STATE_CHANGED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio464919.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio464919.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio464919.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Draws the bar from whatever service reference is held; onServiceConnected draws it again
        // once binding completes.
        this.updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdController.refresh();
            PlaylistStatus status = Audio464919_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(PLAYLIST_MAX_AGE_MILLIS);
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
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdController.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio464919_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if (this.playlistLoadTask != null) {
            this.playlistLoadTask.cancel(true);
            this.playlistLoadTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            // A bind that is still pending when the screen stops is released as well.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached view references are dropped, so the next updatePlayerUi and setTrackTitle look
        // them up again and refresh the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingItem);
        }

        outState.putString(KEY_LAST_BAD_URL, this.lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate uses 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. An empty list shell with the
     * id and modes goes through the manager's static slot, and the resource ids, file name and
     * save-after flag travel in the intent. The result arrives as PLAYLIST_EXPANDED, and the busy
     * indicator shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio464919_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio464919/playlist_892063_245788_464919";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.playlistMode = this.getPlaybackOrder();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio464919_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio464919_track_files);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio464919_track_titles);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio464919_track_descriptions);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio464919_track_types);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", "Audio464919_playlist.json");
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Shows the current list: the adapter is created on first use with this activity as every
     * listener, and updated in place after that.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio464919));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position comes from the activity's own preferences as written by
        // savePlaybackState, or 0 if it was never saved.
        SharedPreferences playbackPrefs = this.getPreferences(Context.MODE_PRIVATE);
        if (playbackPrefs != null) {
            int index = playbackPrefs.getInt(KEY_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Handles the auto-play request while the service is connected. The track plays only if
        // the service is stopped, or paused on another list. For example, the service is playing
        // this list and autoPlayTrack is 2: neither test holds, nothing plays and the request is
        // cleared anyway.
        if (this.playlist != null && this.audioService != null) {
            boolean isServicePlaylist;
            if (this.autoPlayTrack >= 0) {
                isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor a pending request there is nothing to start.
                if (!this.autoPlayPending) {
                    return;
                }

                isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the list cursor first, so it changes even without a service. Playing needs a row at
     * that index and a service reference: the list is handed over, the resume position zeroed and
     * auto-resume turned off, then a play intent carries the index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the title view makes updatePlayerUi fetch the now-playing text again.
            this.trackTitleView = null;
            // After a disconnect the service reference remains while binding has ended; binding
            // again with the play intent leaves the UI refresh to onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices, separate from the activity
     * preferences that hold the scroll position and current track.
     */
    private SharedPreferences getPlaybackPrefs() {
        return this.getSharedPreferences("com.cysalio.saad.lamjarred.arabicsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the list, redraws the icon, stores the enum name with
     * commit, which writes synchronously, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the order on this list and on the service's list. Shuffle reshuffles this list, and
     * reshuffles the service's list only when there is no local list or hasSameOrder returns
     * false.
     */
    private void setPlaybackOrder(Playlist.PlaylistMode playlistMode, String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = this.getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored name is used, with OFF as the default; valueOf throws IllegalArgumentException if
     * the stored text names no mode. The list, the service and then OFF serve as fallbacks only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPlaybackPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle choice, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getPlaybackOrder() {
        SharedPreferences prefs = this.getPlaybackPrefs();
        Playlist.PlaylistMode playlistMode;
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            playlistMode = null;
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.playlistMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, turning -1 into 0 when no row is fully shown, plus the
     * list's player state and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisible);
                    if (this.playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass overload that also takes the inflater, with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getPlaybackOrder() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves scroll position and state, then starts a new expansion from resources.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Uses the service's now-playing text unless it is the no-track placeholder, then adds
            // a shareable URL. Without a track in the service it uses the list's current item, and
            // with nothing at all, the channel name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTrack = this.audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTrack);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, ChannelNames.getName(this, this.themeId)) : shareText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlaybackOrder(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaybackOrder(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent whenever the service reference exists, whichever list it holds.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks only that the service holds a list matching this one; the play state is not tested.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Builds the row menu with the row position as item id and the action as group id, matching
     * onContextItemSelected. The info entry appears only for a real item, and the ringtone entry
     * also needs a device with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Expanding the refresh action shows its busy view.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.startProgressWhenReady = false;
            return;
        }
        // The menu is not ready yet; show the progress once it is created.
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the busy view and drops any deferred request to show it.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the transport bar, looking the seek bar up on every call. When the service holds
     * this list the bar is enabled and filled from the service; otherwise it resets to 0:00, the
     * no-track title and the play button, and the rows redraw.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when its view was dropped, no title is known or
                    // the placeholder is shown, so a title delivered by broadcast is not replaced.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekProgress = this.audioService.getPosition();
                    if (seekProgress != -1) {
                        this.seekBar.setProgress(seekProgress);
                        this.setCurrentTimeText(TimeFormatter.format(seekProgress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // Polling starts only while the service plays; progressUpdater keeps itself
                    // running from then on.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A fresh listener on each call. A user drag seeks only while the service still
                // holds this list, but the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio464919.this.audioService != null) {
                            if (Audio464919.this.isCurrentPlaylistPlaying()) {
                                Audio464919.this.audioService.seekTo(progress);
                            }

                            Audio464919.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Play and pause swap according to the service's play state.
                this.setPlayPauseVisibility(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayPauseVisibility(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetTitleMarquee();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON copy with the given age limit; the answer returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.action.LOAD", null, this, Audio464919_PlaylistManager.class);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", "Audio464919_playlist.json");
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * The list goes into the manager's static slot before the SAVE intent is sent, and that order
     * must be kept.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.action.SAVE", null, this, Audio464919_PlaylistManager.class);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME", "Audio464919_playlist.json");
        Audio464919_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause needs both the playing argument and the
     * service holding this list.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylistPlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this list to the service and starts the list's current index, or
                    // 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getPlaybackOrder() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaybackOrder(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaybackOrder(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step.
                Playlist.RepeatMode repeat = this.getRepeatMode();
                switch (repeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stops the blink and forces the time label visible, so that it cannot stay hidden from the
     * blink phase. Does nothing until the time view has been looked up.
     */
    private void resetTitleMarquee() {
        if (this.titleMarquee != null && this.currentTimeView != null) {
            this.titleMarquee.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon tinted with activeColor; SHUFFLE keeps the
     * current icon and tints it with normalColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in activeColor, ONE_TRACK the repeat-one icon in normalColor, and
     * ALL_TRACKS the repeat icon with normalColor as the last filter applied.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the shared toast on first use; a null or empty message shows nothing.
     */
    private void showToast(String message) {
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

    /**
     * Looks the view up on first use and writes nothing while it is absent.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Looks the view up on first use; the blink runnable and resetTitleMarquee rely on this lookup
     * having happened.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * statusText is set even when no view exists, so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded list replaces this screen's list, keeps
     * the stored modes, is synced with the service and shown; a missing saved copy starts an
     * expansion; an expansion error hides the busy view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistInSync = true;
            if ("com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // In sync means the service exists and holds either no list or one that matches
                // the old list. It is computed before the swap and guarantees that audioService is
                // non-null where it is used below.
                if (Audio464919.this.audioService == null
                        || Audio464919.this.audioService.getPlaylist() != null && !Audio464919.this.audioService.getPlaylist().matches(Audio464919.this.playlist)) {
                    playlistInSync = false;
                }

                Playlist.RepeatMode repeatMode = Audio464919.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio464919.this.getPlaybackOrder();
                Playlist loadedPlaylist = Audio464919_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio464919.this.playlist = loadedPlaylist;
                    Audio464919.this.playlist.repeatMode = repeatMode;
                    Audio464919.this.playlist.playlistMode = playlistMode;
                    Audio464919.syncPlaylist(Audio464919.this, Audio464919.this.playlist);
                    Audio464919.this.refreshAdapter();
                    Audio464919.this.updateModeIndicators();
                    // The loaded list is written back at once, refreshing the saved copy.
                    Audio464919.this.savePlaylistToFile();
                    if (playlistInSync) {
                        Audio464919.this.audioService.setPlaylist(Audio464919.this.playlist);
                        Audio464919.this.audioService.resumePosition = 0;
                    }

                    Audio464919.isProgressUpdateEnabled();
                    Audio464919.this.updatePlayerUi();
                    Audio464919.isLoggingEnabled();
                    // A service paused on this list starts the time label blinking again.
                    if (Audio464919.this.audioService != null && Audio464919.this.isCurrentPlaylistPlaying()
                            && Audio464919.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio464919.this.startTitleMarquee();
                    }

                    Audio464919.isAutoPlayEnabled();
                }
                return;
            }

            // With no usable saved copy the list is rebuilt from resources.
            if ("com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio464919.this.expandPlaylist();
                return;
            }

            // Same steps as a load, except that no save is started here, since expandPlaylist
            // asked for saving after expansion; the busy view hides even when no list came back.
            if ("com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio464919.this.audioService == null
                        || Audio464919.this.audioService.getPlaylist() != null && !Audio464919.this.audioService.getPlaylist().matches(Audio464919.this.playlist)) {
                    playlistInSync = false;
                }

                Playlist.RepeatMode repeatMode = Audio464919.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio464919.this.getPlaybackOrder();
                Playlist expandedPlaylist = Audio464919_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio464919.this.playlist = expandedPlaylist;
                    Audio464919.this.playlist.repeatMode = repeatMode;
                    Audio464919.this.playlist.playlistMode = playlistMode;
                    Audio464919.syncPlaylist(Audio464919.this, Audio464919.this.playlist);
                    Audio464919.this.refreshAdapter();
                    Audio464919.this.updateModeIndicators();
                    if (playlistInSync) {
                        Audio464919.this.audioService.setPlaylist(Audio464919.this.playlist);
                        Audio464919.this.audioService.resumePosition = 0;
                    }

                    Audio464919.isAutoPlayEnabled();
                }

                Audio464919.this.hideRefreshItem();
                return;
            }

            // Only ERROR carries a status to act on; valueOf throws if the status text names no
            // PlaylistStatus.
            if (!"com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio464919.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's list, so playback
     * of another list leaves this bar untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio464919.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.STATE");
                intent.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws on null or unknown
                // text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows pause and a zero position, so the bar reflects the
                    // pending start.
                    case Preparing:
                        if (Audio464919.this.audioService != null) {
                            Audio464919.this.setTrackTitle(Audio464919.this.audioService.getNowPlayingText());
                        }

                        Audio464919.this.setPlayPauseVisibility(true);
                        Audio464919.this.resetTitleMarquee();
                        if (Audio464919.this.seekBar != null) {
                            Audio464919.this.seekBar.setProgress(0);
                        }

                        Audio464919.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and clears the title to empty unless it is the
                    // no-track placeholder.
                    case Stopped:
                        Audio464919.resetSeekBar(Audio464919.this);
                        Audio464919.this.setPlayPauseVisibility(false);
                        Audio464919.this.resetTitleMarquee();
                        if (Audio464919.this.statusText != null && !Audio464919.this.statusText.equals(Audio464919.this.getString(R.string.no_track))) {
                            Audio464919.this.setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole bar, which also restarts the progress poll.
                    case Playing:
                        Audio464919.isProgressUpdateEnabled();
                        Audio464919.this.updatePlayerUi();
                        Audio464919.this.setPlayPauseVisibility(true);
                        Audio464919.this.resetTitleMarquee();
                        break;
                    case Paused:
                        Audio464919.this.setPlayPauseVisibility(false);
                        Audio464919.this.startTitleMarquee();
                        break;
                    default:
                        break;
                }

                // Row icons follow the play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = Audio464919.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position pushed by the service; ignored while onStop has the seek bar dropped.
            if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio464919.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cysalio.saad.lamjarred.arabicsong.extra.SEEK_POSITION", 0);
                    Audio464919.this.seekBar.setProgress(seekPosition);
                    Audio464919.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                Audio464919.isLoggingEnabled();
                return;
            }

            // Empty text becomes the no-track placeholder; new text while the service is stopped
            // is blanked if a real title is showing, matching the Stopped handling.
            if ("com.cysalio.saad.lamjarred.arabicsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio464919.isNowPlayingUpdateEnabled();
                String text = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio464919.this.audioService != null && Audio464919.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio464919.this.statusText != null
                            && !Audio464919.this.statusText.equals(Audio464919.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio464919.this.getString(R.string.no_track);
                }

                Audio464919.this.setTrackTitle(text);
                return;
            }

            // Errors replace the title with the service's message when one is given.
            if (!"com.cysalio.saad.lamjarred.arabicsong.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cysalio.saad.lamjarred.arabicsong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cysalio.saad.lamjarred.arabicsong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio464919.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio464919.isAutoPlayEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
