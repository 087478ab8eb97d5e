package com.cysalio.saad.lamjarred.arabicsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it, hand it their
 * playlist and drive it with the action intents; it reports back through local broadcasts.
 */
public class AudioService
    extends Service
{
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public final static String ACTION_PLAY = "com.cysalio.saad.lamjarred.arabicsong.audio.action.PLAY";
    public final static String ACTION_PAUSE = "com.cysalio.saad.lamjarred.arabicsong.audio.action.PAUSE";
    public final static String ACTION_STOP = "com.cysalio.saad.lamjarred.arabicsong.audio.action.STOP";
    public final static String ACTION_PREVIOUS = "com.cysalio.saad.lamjarred.arabicsong.audio.action.PREVIOUS";
    public final static String ACTION_NEXT = "com.cysalio.saad.lamjarred.arabicsong.audio.action.NEXT";

    public final static String EXTRA_TRACK_INDEX = "com.cysalio.saad.lamjarred.arabicsong.extra.TRACK_INDEX";
    public final static String EXTRA_PLAYER_TYPE = "com.cysalio.saad.lamjarred.arabicsong.extra.PLAYER_TYPE";
    public final static String EXTRA_PLAYLIST_ID = "com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_ID";
    public final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.cysalio.saad.lamjarred.arabicsong.extra.PLAYLIST_LOAD_INTENT";
    public final static String EXTRA_STATE = "com.cysalio.saad.lamjarred.arabicsong.extra.STATE";
    public final static String EXTRA_NOW_PLAYING_TEXT = "com.cysalio.saad.lamjarred.arabicsong.extra.NOW_PLAYING_TEXT";
    public final static String EXTRA_SEEK_POSITION = "com.cysalio.saad.lamjarred.arabicsong.extra.SEEK_POSITION";
    public final static String EXTRA_ERROR_MESSAGE = "com.cysalio.saad.lamjarred.arabicsong.extra.ERROR_MESSAGE";

    public final static String BROADCAST_STATE_CHANGED = "com.cysalio.saad.lamjarred.arabicsong.broadcast.STATE_CHANGED";
    public final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cysalio.saad.lamjarred.arabicsong.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public final static String BROADCAST_POSITION_CHANGED = "com.cysalio.saad.lamjarred.arabicsong.broadcast.POSITION_CHANGED";
    public final static String BROADCAST_TRACK_CHANGED = "com.cysalio.saad.lamjarred.arabicsong.broadcast.TRACK_CHANGED";
    public final static String BROADCAST_ERROR = "com.cysalio.saad.lamjarred.arabicsong.broadcast.ERROR";

    private final static String CHANNEL_ID = "audio_playback";

    // The running instance, and a playlist a manager loaded while no instance was running. Both
    // are guarded by the class lock, since the managers call in from their worker threads.
    private static AudioService instance;
    private static Playlist loadedPlaylist;

    // Start offset in milliseconds for the next prepared track; 0 starts at the beginning.
    public int resumePosition;
    private boolean autoResume;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    // The current track plays from its web address, not from the download cache.
    private boolean streaming;
    // A play request waiting for its playlist to be loaded by the playlist manager.
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    @Override
    public void onCreate() {
        super.onCreate();
        // The handler runs on the main thread; notifyPlaylistLoaded posts through it from the
        // managers' worker threads.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.audio_service_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        Playlist loaded;
        // The instance is registered and the kept list is taken under one lock. A list loaded at
        // the same moment is either taken here or posted to this instance, so it is never lost.
        synchronized (AudioService.class) {
            instance = this;
            loaded = loadedPlaylist;
            loadedPlaylist = null;
        }
        if (loaded != null) {
            // This is called outside the lock, on the main thread, like the posted handover.
            onPlaylistLoaded(loaded);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        // A play request still waiting for its list gives way to the next request.
        pendingPlaylistId = null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // With no load intent, or with the requested list already held, the index plays
            // straight from the held list.
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Started after a download with some other list (or none) in hand: the manager
                // loads the list from its file and hands it over through notifyPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // Playback starts later in onPlaylistLoaded, but only if the loaded list's id
                    // still matches the pending one.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    error(getString(R.string.audio_service_playlist_not_loaded));
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Playback starts only when the list actually moved; at an end the request is ignored.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // After the process is killed the service is not restarted with a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            // The instance is cleared only if it is still this one, so a newer instance that has
            // already registered stays.
            if (instance == this) {
                instance = null;
            }
        }
        releasePlayer();
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////
    // Static hooks of the playlist managers

    /**
     * A manager loaded a playlist from its file. Called on the manager's worker thread, so the
     * list is handed to the running service on its main thread, or kept until one starts.
     */
    public static void notifyPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        synchronized (AudioService.class) {
            if (instance == null) {
                loadedPlaylist = loaded;
                return;
            }
            final AudioService service = instance;
            // The service is captured under the lock, so the post reaches the instance that was
            // running at the check.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistLoaded(loaded);
                }
            });
        }
    }

    /**
     * A manager expanded a playlist; it passes the list as it was before expansion, without its
     * tracks. The expanded list reaches the service through the screen, so this one never
     * replaces the held list; a loaded copy kept for the same list is out of date and dropped.
     */
    public static void notifyPlaylistExpanded(Playlist unexpanded) {
        if (unexpanded == null) {
            return;
        }
        synchronized (AudioService.class) {
            if (unexpanded.matches(loadedPlaylist)) {
                loadedPlaylist = null;
            }
        }
    }

    /**
     * Takes a loaded playlist when the service holds none, or when a play request waits for it.
     * A list the service holds stays: the screens hand over their own copy after a load, and the
     * manager may still cancel this one.
     */
    private void onPlaylistLoaded(Playlist loaded) {
        // A pending request wins even over a held list: the loaded list replaces it and playback
        // starts.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(index);
        } else if (playlist == null) {
            setPlaylist(loaded);
        }
    }

    ////////////////////////////////////////////////////////////
    // Actions

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index, or the current track (the first if none) for -1. The paused
     * current track resumes where it was.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // For -1 with no current track (a negative index), playback starts at 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming the paused track keeps the player and its position. If it is not prepared yet,
        // the state goes back to Preparing so that onPrepared starts it.
        if (state == PlaybackState.Paused && player != null && AudioItem.areSame(currentItem, item)) {
            playlist.setCurrentIndex(index);
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
            showNotification();
            return;
        }
        prepare(index);
    }

    private void prepare(int index) {
        // Releasing first clears prepared and drops the old player's listeners before the new
        // player is set up.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Preparing the same url again, as when ONE_TRACK repeats, sends no TRACK_CHANGED.
        boolean trackChanged = !AudioItem.areSame(currentItem, item);
        currentItem = item;
        setState(PlaybackState.Preparing);
        if (trackChanged) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        broadcastNowPlayingText();
        showNotification();

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (resumePosition > 0) {
                    mp.seekTo(resumePosition);
                }
                // Paused while preparing: the track waits for play unless auto resume is on.
                if (state == PlaybackState.Preparing || autoResume) {
                    mp.start();
                    setState(PlaybackState.Playing);
                    showNotification();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNextTrack();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                error(getString(R.string.audio_service_error, getNowPlayingText()));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // A downloaded track plays from the cache that the screens select.
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        // With no registered cache, every non-asset track streams. The cache branch below is
        // therefore reached only with a cache present.
        streaming = !item.isAsset() && (cache == null || !cache.isCached(item.url));
        try {
            if (item.isAsset()) {
                String filename = item.url;
                String folder = playlist.assetFolder;
                if (folder != null && folder.length() > 0) {
                    // For example, folder "songs" and url "a.mp3" open "songs/a.mp3".
                    filename = folder + "/" + filename;
                }
                // openFd works only on assets stored uncompressed; otherwise the IOException is
                // reported through error.
                AssetFileDescriptor afd = getAssets().openFd(filename);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                afd.close();
            } else if (streaming) {
                player.setDataSource(item.url);
            } else {
                player.setDataSource(cache.getFilePath(item.url));
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            error(getString(R.string.audio_service_error, getNowPlayingText()));
        }
    }

    /**
     * At the end of a track the playlist moves on by its repeat mode: the same track again under
     * ONE_TRACK, the next one in play order otherwise, wrapping under ALL_TRACKS; under OFF
     * playback stops after the last.
     */
    private void playNextTrack() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.getCurrentIndex());
        } else {
            stop();
            stopSelf();
        }
    }

    private void pause() {
        if (state != PlaybackState.Playing && state != PlaybackState.Preparing) {
            return;
        }
        // Before preparation only the state changes; the listener in prepare then leaves the track
        // waiting.
        if (prepared) {
            player.pause();
        }
        setState(PlaybackState.Paused);
        showNotification();
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        hideNotification();
    }

    /**
     * The Stopped state goes out before the error, so the screens show the message rather than
     * blanking their title for the stop.
     */
    private void error(String message) {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
        hideNotification();
        // Every error ends the service as well as playback.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Prepared is cleared even when there was no player, so position queries return -1.
        prepared = false;
    }

    public void seekTo(int position) {
        // Seeks before preparation are dropped without a broadcast.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    ////////////////////////////////////////////////////////////
    // Playlist and modes

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the list without starting playback. Another list replaces a loaded track only after
     * that track is stopped.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // A list that matches the held one keeps the current track playing; only a different list
        // stops it.
        if (playlist != null && state != PlaybackState.Stopped && !playlist.matches(newPlaylist)) {
            stop();
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    ////////////////////////////////////////////////////////////
    // Queries

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * Anything but an asset or a downloaded track comes over the network.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        return prepared && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        // This never returns null, so callers can read fields without a check.
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // An item without a title shows its url.
        return currentItem.url;
    }

    /**
     * Milliseconds, or -1 when no track is ready.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or -1 when unknown: no track ready, or a live stream.
     */
    public int getDuration() {
        if (!prepared || currentItem.type.isLiveStream()) {
            return -1;
        }
        return player.getDuration();
    }

    ////////////////////////////////////////////////////////////
    // Broadcasts and notification

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT for these broadcasts to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground while preparing or playing; when paused the notification stays but can be
     * dismissed. It opens the screen that owns the playing list.
     */
    private void showNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        }
        PendingIntent contentIntent = null;
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            // NEW_TASK is required when starting an activity from a service. SINGLE_TOP reuses the
            // screen if it is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with UPDATE_CURRENT keeps one PendingIntent whose extras are replaced
            // on each update.
            contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        boolean active = (state == PlaybackState.Playing || state == PlaybackState.Preparing);
        Notification notification = notificationBuilder
            .setContentTitle(getNowPlayingText())
            .setContentIntent(contentIntent)
            .setOngoing(active)
            .build();
        if (active) {
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            // DETACH leaves the paused notification showing, no longer ongoing, and notify
            // refreshes its title.
            stopForeground(Service.STOP_FOREGROUND_DETACH);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        }
    }

    private void hideNotification() {
        // Removing here, and cancelling below, clears the notification whether or not it was still
        // foreground.
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        notificationManager.cancel(R.id.audio_playback_notification);
    }
}
