/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request updates a status that setStatus stores in private preferences, so the static query
 * methods can read it from other components. Results go out as local broadcasts. The playlist that
 * was last loaded or expanded is kept in a static field that other code reads through
 * getCurrentPlaylist. Cancel requests are handled in onStartCommand, which flags the loader or
 * expander that is currently running before the worker thread reaches the next queued intent.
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
 * Loads, expands and saves Playlist objects in the background
 */
public class Audio464919_PlaylistManager extends IntentService {
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    final static String NAME =
            Audio464919_PlaylistManager.class.getSimpleName();

    /**
     * Prefix for the extra keys; action and broadcast names use getActionPrefix instead, so the
     * two sets of keys have different prefixes.
     */
    final static String PACKAGE =
            "com.cysalio.saad.lamjarred.arabicsong";

    /* Playlist object. Holds the last playlist loaded or expanded
     * by the manager. */
    private static Playlist currentPlaylist = null;

    /**
     * The field is static, so the value is shared by every instance of the service and by callers.
     * onHandleIntent also overwrites it after each successful load or expansion, and expand
     * requests read it as their input.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
     * to cancel work while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it when they send.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    // Set when a cancel request arrives
    private volatile boolean cancelled = false;

    public Audio464919_PlaylistManager() {
        super(NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();      
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * savePlaylist also stores its loader in the same field, so the SAVING check is what separates
     * a save in progress, which is allowed to finish, from a load, which is cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop any unfinished work, unless the manager is saving
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending()
                        || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread as soon as the
        // request arrives, while onHandleIntent works through queued intents one at a time. The
        // flag is never reset, so any later load or expand handled by this instance is reported as
        // cancelled.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and queued, so it later reaches the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxFileAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            86400000L);
            // A null or empty filename is reported as ERROR_LOADING before any loader is created.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist newPlaylist =
                    loadPlaylist(filename,
                            maxFileAgeMillisecs);
            // Checked before the null test because loadPlaylist also returns null on cancellation,
            // so a cancel is reported as CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
            if ((cancelled)
                    || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (newPlaylist != null) {
                if (newPlaylist != null) {
                    // Notify the activity
                    final Intent activityIntent = new Intent();
                    activityIntent.setAction(
                            BROADCAST_PLAYLIST_LOADED);
                    activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = newPlaylist;
                    activityIntent.putExtra(EXTRA_FILENAME,
                            filename);
                    activityIntent.putExtra(EXTRA_PLAYLIST_ID,
                            newPlaylist.id);
                    broadcaster.sendBroadcast(activityIntent);
                } 
            } else {
                final Intent activityIntent = new Intent();
                activityIntent.setAction(
                        BROADCAST_PLAYLIST_NOT_LOADED);
                activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING. It is still LOADING when the loader reported a failure, because
                // loadPlaylist returns early in that case.
                activityIntent.putExtra(EXTRA_STATUS,
                        status.name());
                activityIntent.putExtra(EXTRA_FILENAME,
                        filename);
                broadcaster.sendBroadcast(activityIntent);
            } 

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist is current, so a load or setCurrentPlaylist
            // must come first.
            final Playlist oldPlaylist = currentPlaylist;
            // Defensive programming
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String oldPlaylistId = oldPlaylist.id;
            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it and broadcasts
            // ERROR_SAVING.
            final boolean saveExpandedPlaylist =
                    (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false));
            Playlist newPlaylist = null;
            // A cancel that arrived before this request began stops it before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                // Get the Resources object
                final Resources r;
                r = getResources();
                // If was able to get the Resources object,
                // expand the playlist; if not, update the activity
                if (r != null) {
                    // Create a PlaylistExpander object
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                            oldPlaylist.name);
                    if (expander != null) {
                        // Get resources
                        final String[] filesArray = r.getStringArray(filesResId);
                        final String[] titlesArray = r.getStringArray(titlesResId);
                        final String[] descriptionsArray =
                                r.getStringArray(descriptionsResId);
                        final String[] trackTypesArray =
                                r.getStringArray(trackTypesResId);
                        // The load mode, playlist mode, repeat mode and owner class are copied
                        // onto the expander so the expanded playlist keeps them.
                        final Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.loadMode = oldPlaylist.loadMode;
                        currentExpander.playlistMode = oldPlaylist.playlistMode;
                        currentExpander.repeatMode = oldPlaylist.repeatMode;
                        currentExpander.ownerClassName = oldPlaylist.ownerClassName;

                        // Expand playlist
                        newPlaylist = currentExpander.expand(filesArray,
                                titlesArray,
                                descriptionsArray,
                                trackTypesArray).getPlaylist();
                    }
                } } if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);

                    return;
                }
                if (newPlaylist != null) {
                    // Order: the status becomes EXPANDED, AudioService gets the old playlist,
                    // currentPlaylist is replaced, the broadcast is sent, then the optional save
                    // runs. After a save the stored status ends as SAVED or ERROR_SAVING, not
                    // EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hand the original playlist to the service
                    AudioService.notifyPlaylistExpanded(oldPlaylist);

                    // Notify the activity
                    if (newPlaylist != null) {
                        final Intent activityIntent = new Intent();
                        activityIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        activityIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                        broadcaster.sendBroadcast(activityIntent);

                    }
                    // Save the expanded playlist
                    if (saveExpandedPlaylist) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The old playlist id tells receivers which playlist failed to expand.
                    broadcastError(null, oldPlaylistId);
                }


        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If currentPlaylist or the filename is null, savePlaylist broadcasts ERROR_SAVING.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. On STALE, NOT_FOUND or an IO error
     * it returns null and sets that status. On cancel or loader failure it also returns null but
     * leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename,
            long maxFileAgeMillisecs) {
        // Create and initialize playlist loader
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return newPlaylist;
                }
                // Example: with a maximum age of 1000 and a timestamp 1500 ms before now, fileAge
                // is 1500, which exceeds 1000, so the result is STALE and null. A timestamp in the
                // future gives a negative age, which is also STALE. A maximum of 0 or less skips
                // the check.
                final long fileAge = now - loader.timestamp;
                if ((maxFileAgeMillisecs > 0)
                        && ((fileAge < 0) || (fileAge > maxFileAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Save the playlist object in AudioService
                    AudioService.notifyPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist; the SAVING status keeps
     * onDestroy from cancelling it. Success returns early. Bad arguments or an IOException fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify the activity
                final Intent activityIntent = new Intent();
                activityIntent.setAction(
                        BROADCAST_PLAYLIST_SAVED);
                activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                activityIntent.putExtra(EXTRA_FILENAME,
                        filename);
                broadcaster.sendBroadcast(activityIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes to storage synchronously, so getStatus calls from other components see the new
     * value at once. The preferences file name must match the one in getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences managerPreferences =
                getSharedPreferences(
                        "com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (managerPreferences != null) {
            final SharedPreferences.Editor preferencesEditor =
                    managerPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PLAYLIST_MANAGER_STATUS,
                        status.name());
                preferencesEditor.commit();
            }
        }
    }

    // Constants
    final static String PLAYLIST_MANAGER_STATUS = "STATUS";

    // Returns the last known status of the PlaylistManager.
    static PlaylistStatus getStatus(
    ContextWrapper context) {
    // Defaults to UNKNOWN if no status exists in the
    // manager's preference file
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Must name the same file that setStatus writes.
    final SharedPreferences managerPreferences =
        context.getSharedPreferences(
        "com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager",
        Context.MODE_PRIVATE);
    // If it's unable to get the preferences, return UNKNOWN
    if (managerPreferences == null) {
        return result;
    }    
    // Now get the status
    if (managerPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
        final String statusStr =
            managerPreferences.getString(PLAYLIST_MANAGER_STATUS,
                                         PlaylistStatus.UNKNOWN.name());
        // valueOf throws if the stored string does not name a PlaylistStatus constant.
        result = PlaylistStatus.valueOf(statusStr);
    }
    return result;
    }

    // Status queries
    static boolean isExpanding(ContextWrapper context) {
    // These queries read the stored status, not the instance field, so callers need only a context
    // and no reference to the service.
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING)
        ||
        (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING)
            ||
    (status == PlaylistStatus.EXPANDING));
    }


    /*
     * Utilities
    */

    static Intent createLoadIntent(Context context,
            String filename) {
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so files loaded
        // through this intent are never STALE.
        final Intent loadIntent =
                new Intent(ACTION_LOAD, null,
                        context,
                        Audio464919_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME,
                filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                (long)0);
        return loadIntent;
    }

    /**
     * Reads the status field at send time, so callers set the status first. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent activityIntent = new Intent();
        activityIntent.setAction(
                BROADCAST_ERROR);
        activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
        activityIntent.putExtra(EXTRA_STATUS,
                status.name());
        if (filename != null) {
            activityIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            activityIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcaster.sendBroadcast(activityIntent);
    }

    /**
     * All action and broadcast names below are built from this prefix.
     */
    public static String getActionPrefix() {
        return "com.cysalio.saad.lamjarred.arabicsong.Audio464919.PlaylistManager.";
    }

    // Requests
    final static String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    final static String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    final static String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    final static String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    // Constants
    // Extras
    final static String EXTRA_FILENAME =
            PACKAGE + ".PlaylistManager.extra.FILENAME";
    final static String EXTRA_STATUS =
            PACKAGE + ".PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLIST_ID =
            PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_FILES_RES_ID =
            PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID =
            PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    final static String EXTRA_MAX_AGE_MILLISECS =
            PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Results  
    final static String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    /**
     * Unlike BROADCAST_ERROR, this broadcast always carries both the status and the filename.
     */
    final static String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
}
