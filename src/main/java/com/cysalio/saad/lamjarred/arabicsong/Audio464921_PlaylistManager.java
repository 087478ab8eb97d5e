/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action; the load
 * branch goes through loadPlaylist, and the expand and save branches can end in savePlaylist.
 * Every step records a PlaylistStatus through setStatus, which keeps it in a field and in private
 * SharedPreferences so the static getStatus helpers can read progress from other components. The
 * static currentPlaylist is the shared hand-off: expand reads it as its parent, and the loaded and
 * expanded broadcasts replace it. A cancel intent is caught in onStartCommand on the main thread,
 * so it can flag the loader or expander while onHandleIntent is still busy.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * Helper methods are provided for starting it then using broadcasts so that you can respond other
 * activities.
 */
public class Audio464921_PlaylistManager extends IntentService {

    /**
     * The prefix ends with a dot, and setStatus and getStatus strip that dot to name the
     * preference file, so changing the prefix also changes where the status is stored.
     */
    private static final String ACTION_PREFIX = "com.cysalio.saad.lamjarred.arabicsong.Audio464921.PlaylistManager.";
    // The extras use a prefix without the "Audio464921." part.
    private static final String EXTRA_PREFIX = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * The value is read as a long and defaults to one day when absent; zero or a negative value
     * turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String PREF_STATUS = "STATUS";

    /**
     * These volatile fields are written on the worker thread in onHandleIntent and read on the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a cancel intent sets this flag, and nothing in this class clears it, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance between requests; other classes in the package
     * reach it through the two accessors below.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio464921_PlaylistManager() {
        super("Audio464921_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, because savePlaylist swaps
        // playlistLoader for the loader that is writing the file.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents reaching onHandleIntent are queued behind the one in progress, so cancel is
        // handled here on arrival, setting the flag and cancelling whichever loader or expander is
        // live.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Abort the task that's currently running.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // its action, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles incoming intents that load, expand or save the current playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load an external playlist file.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        android.text.format.DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends in ERROR_LOADING; broadcastError leaves out the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can arrive during loadPlaylist, so all three cancel sources are
                    // checked afterwards, and a cancel wins over any loaded result.
                    if (cancelled ||
                            playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander
                                    .isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(loadedPlaylist, filename);
                        } else {
                            // This covers STALE, NOT_FOUND and ERROR_LOADING, and also a loader
                            // that reported cancelled or failed, where the status is still
                            // LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist. If so instructed, also save this expanded
                // playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the parent playlist.
                Playlist parentPlaylist = currentPlaylist;
                if (parentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The parent id is kept so that both error broadcasts after expansion name the
                // parent playlist.
                String currentPlaylistId = parentPlaylist.id;

                // Get the resource ids of the fallback tracks and their titles, descriptions and
                // track types.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, so saving is requested if the flag is
                // set, and savePlaylist then ends in ERROR_SAVING; only an empty filename turns
                // saving off.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the parent playlist.
                Playlist expandedPlaylist = null;
                // The cancel flag is checked once before expansion starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylist.id);
                    return;
                } else if (parentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                parentPlaylist.id, parentPlaylist.name);
                        if (playlistExpander != null) {
                            // Expand the playlist, passing it the fallback tracks.
                            String[] fallbackFiles = res.getStringArray(filesResId);
                            String[] fallbackTitles = res.getStringArray(titlesResId);
                            String[] fallbackDescriptions = res.getStringArray(descriptionsResId);
                            String[] fallbackTrackTypes = res.getStringArray(trackTypesResId);
                            // The parent's load, playlist and repeat modes and owner class name
                            // are copied onto the new expander before expand is called.
                            playlistExpander.loadMode = parentPlaylist.loadMode;
                            playlistExpander.playlistMode = parentPlaylist.playlistMode;
                            playlistExpander.repeatMode = parentPlaylist.repeatMode;
                            playlistExpander.ownerClassName = parentPlaylist.ownerClassName;
                            expandedPlaylist = playlistExpander
                                    .expand(fallbackFiles, fallbackTitles,
                                            fallbackDescriptions, fallbackTrackTypes)
                                    .getPlaylist();
                        }
                    }
                }


                // A cancel from onStartCommand or onDestroy can land while expand runs, so the
                // expander is checked again once it returns.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    // Broadcast the expanded playlist if it isn't null.
                    if (expandedPlaylist != null) {
                        // The order is: status EXPANDED, notify AudioService with the parent,
                        // broadcast (which makes the expanded playlist current), then an optional
                        // save that moves the status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyPlaylistExpanded(parentPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save uses whatever currentPlaylist holds when this intent is handled; a null
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Handle an action to load a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns a playlist only when the loader read the file and its timestamp is fresh; in
        // every other case it returns null and the reason is left in the status.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the time spent loading is not counted in the
                // playlist's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // This early return sets no status, so it stays LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }
                long playlistAgeMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
                // Example: with the one-day default of 86,400,000 ms and a timestamp two days old,
                // the age is 172,800,000 ms, which is over the limit, so the result is STALE and
                // null. A timestamp in the future gives a negative age and is also treated as
                // stale.
                if (maxAgeMillisecs > 0 &&
                        (playlistAgeMillisecs < 0 ||
                        playlistAgeMillisecs > maxAgeMillisecs)) {
                    // The locally-cached playlist is stale.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Create the playlist and return it.
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Handle an action to save a playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the ERROR_SAVING broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any loader left over from a load, and onDestroy leaves it alone while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error broadcast; an IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the latest status of the service.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // commit writes synchronously, so the stored status is updated by the time this returns,
        // ahead of any broadcast that follows.
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gets the latest status of the service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // When no status has been stored yet, the result is UNKNOWN; otherwise the stored enum
        // name is mapped back with valueOf.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(
                    sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Gets whether the service is busy expanding an external playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio464921_PlaylistManager.getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether the service is busy loading or expanding an external playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio464921_PlaylistManager.getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether the service is busy saving or expanding the current external playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio464921_PlaylistManager.getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 turns off the staleness check, so a file loaded through this intent is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio464921_PlaylistManager.ACTION_LOAD,
                null, context, Audio464921_PlaylistManager.class);
        intent.putExtra(Audio464921_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio464921_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so receivers that call
            // getCurrentPlaylist get the playlist named in this broadcast.
            currentPlaylist = playlist;
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers which case caused the failure, such as NOT_FOUND, STALE
        // or ERROR_LOADING.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes current here, before any save that follows in
            // onHandleIntent.
            currentPlaylist = playlist;
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call says which step failed or was cancelled; the
        // filename and playlist id extras are added only when they are non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the prefix with its trailing dot, the same prefix every action string in this class
     * starts with.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
