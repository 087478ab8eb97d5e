/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a filename, playlist id or status name. A
 * successful load or expansion replaces the static cached playlist. Later EXPAND and SAVE requests
 * read that cached playlist, so they need an earlier load or a setCurrentPlaylist call. Each
 * status change is stored both in a field and in private shared preferences, where the static
 * getStatus helpers read it from any context. CANCEL is acted on at once in onStartCommand on the
 * main thread, by setting the flag and marking the loader and expander that the worker checks.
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
* Loads, expands, and saves playlists.
*/

public class Audio464920_PlaylistManager extends IntentService
{
    /**
     * Every request action and broadcast action name starts with this prefix, and getActionPrefix
     * exposes it so receivers can build matching filters.
     */
    private static final String ACTION_PREFIX =
        "com.cysalio.saad.lamjarred.arabicsong.Audio464920.PlaylistManager.";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";


    /**
     * Broadcast actions sent through the local broadcast manager, each with CATEGORY_DEFAULT, so
     * only receivers registered in this app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";


    // Name of the shared preferences holding the status.

    private static final String PREFERENCES_NAME =
        "com.cysalio.saad.lamjarred.arabicsong.Audio464920.PlaylistManager";


    /**
    * Constants and field names for intent extras.
    */


    private static final String EXTRA_PREFIX =
        "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.";

    /**
     * Request extras use EXTRA_PREFIX, which differs from ACTION_PREFIX, so senders must use these
     * exact constants rather than build names from the action prefix.
     */
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids below name string arrays that EXPAND reads in the order files, titles,
     * descriptions, track types.
     */
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    /**
    * Constants and field names for broadcast extras.
    */


    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() of the status at the moment of the broadcast, as text rather
     * than the enum.
     */
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";


    /**
     * Static so it outlives each service instance: IntentService stops itself once its queue is
     * empty, and the next request or a getCurrentPlaylist caller still sees the last playlist.
     */
    private static Playlist cachedPlaylist;


    /**
     * These four are written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Once set, nothing in this class resets it, so every later request handled by the same
     * service instance takes the cancelled branches.
     */
    private volatile boolean cancelled;

    // Broadcaster for sending all events:

    private LocalBroadcastManager broadcastManager;



    /**
    * Constructor.
    */


    public Audio464920_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio464920_PlaylistManager");

        // This initial value exists only in memory; the preferences keep whatever status was
        // stored last until setStatus runs again.
        this.status = PlaylistStatus.UNKNOWN;
    }



    /**
    * Sets the playlist cached by this manager.
    */


    static void setCurrentPlaylist (final Playlist cachedPlaylist)
    {
        // Replaces the shared cache for all instances; EXPAND and SAVE both act on whatever is set
        // here.
        Audio464920_PlaylistManager.cachedPlaylist = cachedPlaylist;
    } // setCurrentPlaylist


    /**
    * Provides access to the playlist cached by this manager, or null if none.
    */


    static Playlist getCurrentPlaylist()
    {
        return Audio464920_PlaylistManager.cachedPlaylist;
    } // getCurrentPlaylist


    /**
    * Initializes this manager.
    */


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast in this class goes through this manager, so it must be in place before
        // onHandleIntent runs, which the service lifecycle ensures.
        this.broadcastManager = LocalBroadcastManager
            .getInstance (this);

    } // onCreate


    /**
    * Cleans up this manager.
    */


    @Override
    public void onDestroy()
    {
        // Cancel the loader.

        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isPending()
                || this.loader.isRunning()))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Cancel the expander.

        if (this.expander != null
                && (this.expander.isPending()
                || this.expander.isRunning()))
            this.expander.cancel();

        // The loader and expander are marked cancelled before the superclass shuts down the
        // worker, so a running load or expansion can notice and stop.
        super.onDestroy();
    } // onDestroy


    /**
    * Handles extra commands.
    */


    @Override
    public int onStartCommand
        (final Intent  intent,
        final int     intent_flags_int,
        final int     start_id)
    {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect even while
        // the worker is busy with an earlier request.
        if (intent != null)
        {
            final String   action;

            action = intent.getAction();

            if (ACTION_CANCEL.equals (action))
            {
                // The worker checks this flag, as well as the loader and expander states, after
                // loading and before expanding.
                this.cancelled = true;

                // Cancel the loader.

                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                // Cancel the expander.

                if (this.expander != null)
                    this.expander.cancel();

                // stopSelf() without a start id ends the service even if other requests are still
                // queued, which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass still queues the intent, including CANCEL, for onHandleIntent, where
        // CANCEL does nothing.
        return (super.onStartCommand (intent, intent_flags_int, start_id));
    } // onStartCommand



    /**
    * Executes queued requests.
    */


    @Override
    protected void onHandleIntent (final Intent intent)
    {
        // Called on the worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
        // SAVE never overlap within one service instance.
        if (intent != null)
        {
            final String   action;

            action = intent.getAction();

            if (ACTION_LOAD.equals (action))
            {
                this.setStatus (PlaylistStatus.LOADING);

                final Playlist   loaded_playlist;
                final String     filename;
                final long       max_age_millisecs;

                filename = intent
                    .   getStringExtra (EXTRA_FILENAME);

                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before
                // being widened to long; createLoadIntent sends 0, which turns the age check off.
                max_age_millisecs = intent
                    .   getLongExtra
                        (   EXTRA_MAX_AGE_MILLISECS,
                            24 * 60 * 60 * 1000     // default value == 24 hours
                        );

                // Load the playlist.

                if (   filename != null
                        && (! "".equals (filename)))
                {
                    // Returns null for a missing, failed, cancelled or stale playlist;
                    // loadPlaylist has already stored the reason as the status.
                    loaded_playlist =
                        this.loadPlaylist (filename, max_age_millisecs);

                    // A cancelled expander left over from an earlier EXPAND in the same instance
                    // also sends this LOAD to the cancelled branch.
                    if (! this.cancelled
                            && (this.loader == null
                            || ! this.loader.isCancelled())
                            && (this.expander == null
                            || ! this.expander.isCancelled()))
                    {
                        if (loaded_playlist != null)
                        {
                            final Intent     playlist_loaded_intent;
                            final Playlist   playlist_to_load;

                            playlist_to_load = loaded_playlist;

                            if (playlist_to_load != null)
                            {
                                playlist_loaded_intent = new Intent();
                                playlist_loaded_intent.setAction (BROADCAST_PLAYLIST_LOADED);
                                playlist_loaded_intent.addCategory
                                    (Intent.CATEGORY_DEFAULT);

                                // The cache is set before the broadcast so a receiver that reads
                                // getCurrentPlaylist sees the new playlist.
                                Audio464920_PlaylistManager.setCurrentPlaylist (playlist_to_load);

                                playlist_loaded_intent.putExtra
                                    (EXTRA_FILENAME, filename);

                                // The id lets receivers tie the broadcast to the playlist that
                                // getCurrentPlaylist now returns.
                                playlist_loaded_intent.putExtra
                                    (EXTRA_PLAYLIST_ID, playlist_to_load.id);

                                this.broadcastManager
                                    .   sendBroadcast (playlist_loaded_intent);
                            }
                        }
                        else
                        {
                            final Intent      playlist_not_loaded_intent;

                            playlist_not_loaded_intent = new Intent();
                            playlist_not_loaded_intent
                                .   setAction (BROADCAST_PLAYLIST_NOT_LOADED);

                            playlist_not_loaded_intent
                                .   addCategory (Intent.CATEGORY_DEFAULT);

                            // The status tells receivers why nothing loaded: NOT_FOUND, STALE,
                            // ERROR_LOADING, or still LOADING when the loader reported
                            // cancellation or failure without throwing.
                            playlist_not_loaded_intent
                                .   putExtra
                                    (EXTRA_STATUS, this.status.name());

                            playlist_not_loaded_intent
                                .   putExtra
                                    (EXTRA_FILENAME, filename);

                            this.broadcastManager
                                .   sendBroadcast (playlist_not_loaded_intent);
                        }
                    }
                    else
                    {
                        // The playlist is dropped even if it loaded, and the cache keeps its
                        // previous value.
                        this.setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader.
                    this.setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            }

            // Expand the cached playlist and optionally save it.

            else
            if (ACTION_EXPAND.equals (action))
            {
                this.setStatus (PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setCurrentPlaylist does not change which
                // playlist this request expands.
                final Playlist   playlist_to_expand   =
                    Audio464920_PlaylistManager.cachedPlaylist;

                if (playlist_to_expand == null)
                {
                    // With no cached playlist there is neither a filename nor an id to report, so
                    // the error carries only the status.
                    this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                    return;
                }

                final String     playlist_to_expand_id;

                playlist_to_expand_id = playlist_to_expand.id;

                final Playlist   expanded_playlist;
                final int        files_res_id;
                final int        titles_res_id;
                final int        descriptions_res_id;
                final int        track_types_res_id;
                final String     filename;
                final boolean    save_after_expanding;

                // Each id defaults to 0 when its extra is missing; 0 is not a valid resource id,
                // so getStringArray throws Resources.NotFoundException for it, and callers must
                // supply all four.
                files_res_id = intent
                    .   getIntExtra (EXTRA_FILES_RES_ID, 0);

                titles_res_id = intent
                    .   getIntExtra (EXTRA_TITLES_RES_ID, 0);

                descriptions_res_id = intent
                    .   getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);

                track_types_res_id = intent
                    .   getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent
                    .   getStringExtra (EXTRA_FILENAME);

                // "".equals(null) is false, so a null filename with the flag set still requests a
                // save; savePlaylist then rejects it and reports ERROR_SAVING.
                save_after_expanding = ! "".equals (filename)
                    && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL received earlier stops expansion before any resources are read.
                if (this.cancelled)
                {
                    expanded_playlist = null;
                    this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, playlist_to_expand.id);
                    return;
                }
                else
                if (playlist_to_expand != null)
                {
                    final Resources   resources;

                    resources = this.getResources();

                    if (resources != null)
                    {
                        // Stored in the field rather than a local, so onStartCommand and onDestroy
                        // can cancel it while expand is running.
                        this.expander = new Playlist.PlaylistExpander
                            (   playlist_to_expand.id,
                                playlist_to_expand.name
                            );

                        if (this.expander != null)
                        {
                            // The cached playlist's modes and owner class are handed to the
                            // expander before it builds the expanded playlist.
                            this.expander.loadMode = playlist_to_expand.loadMode;
                            this.expander.playlistMode = playlist_to_expand.playlistMode;
                            this.expander.repeatMode = playlist_to_expand.repeatMode;
                            this.expander.ownerClassName = playlist_to_expand.ownerClassName;

                            expanded_playlist = this.expander
                                .expand
                                    (   resources
                                        .   getStringArray
                                            (   files_res_id
                                            ),
                                        resources
                                        .   getStringArray
                                            (   titles_res_id
                                            ),
                                        resources
                                        .   getStringArray
                                        (   descriptions_res_id
                                            ),
                                        resources
                                        .   getStringArray
                                        (   track_types_res_id
                                        )
                                    )
                                .   getPlaylist();
                        }
                        else
                            expanded_playlist = null;
                    }
                    else
                        expanded_playlist = null;
                }
                else
                    expanded_playlist = null;

                // Cancellation is checked after expand returns and takes priority over any result,
                // so a cancelled expansion is neither cached nor saved.
                if (this.expander != null
                    && this.expander.isCancelled())
                {
                    this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, playlist_to_expand_id);
                }
                else
                if (expanded_playlist != null)
                {
                    final Intent      playlist_expanded_intent;

                    this.setStatus (PlaylistStatus.EXPANDED);

                    // This passes the cached playlist as it was before expansion, not
                    // expanded_playlist.
                    AudioService.notifyPlaylistExpanded
                        (playlist_to_expand);

                    if (expanded_playlist != null)
                    {
                        playlist_expanded_intent = new Intent();
                        playlist_expanded_intent
                            .   setAction (BROADCAST_PLAYLIST_EXPANDED);

                        playlist_expanded_intent
                            .   addCategory (Intent.CATEGORY_DEFAULT);

                        // The cache switches to the expanded playlist before the broadcast, so
                        // receivers reading getCurrentPlaylist see it.
                        Audio464920_PlaylistManager.setCurrentPlaylist
                            (expanded_playlist);

                        playlist_expanded_intent
                            .   putExtra
                                (EXTRA_PLAYLIST_ID, expanded_playlist.id);

                        this.broadcastManager
                            .   sendBroadcast (playlist_expanded_intent);
                    }

                    // The save happens only after the EXPANDED broadcast, so receivers get
                    // EXPANDED first and then SAVED or an error.
                    if (save_after_expanding)
                        this.savePlaylist (expanded_playlist, filename);
                }
                else
                {
                    // Reached when the resources or the expander were unavailable, or when expand
                    // produced no playlist.
                    this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, playlist_to_expand_id);
                }
            }

            // Save the cached playlist.

            else
            if (ACTION_SAVE.equals (action))
            {
                // SAVING is stored even for a null cache or filename; savePlaylist then overwrites
                // it with ERROR_SAVING.
                this.setStatus (PlaylistStatus.SAVING);

                final String     filename;

                filename = intent
                    .   getStringExtra (EXTRA_FILENAME);

                this.savePlaylist (Audio464920_PlaylistManager.cachedPlaylist, filename);
            }

            // Cancel all requests.

            else
            if (ACTION_CANCEL.equals (action))
            {
                // Handled in onStartCommand
            }
        }
    } // onHandleIntent


    /**
    * Loads a playlist.
    */


    private Playlist loadPlaylist
        (   String   filename,
            long     max_age_millisecs
        )
    {
        Playlist   loaded_playlist;

        // Kept in the field so a CANCEL on the main thread can mark this loader while load runs.
        this.loader = new Playlist.PlaylistLoader();
        loaded_playlist = null;

        if (this.loader != null)
        {
            try
            {
                final long   current_time_millisecs;

                // The time is taken before loading starts, so the age is measured from when the
                // request began, not from when the file was read.
                current_time_millisecs = System.currentTimeMillis();

                // FileNotFoundException must be caught before IOException, its superclass, so that
                // a missing file is reported as NOT_FOUND and not as a general error.
                this.loader.load (this, filename);

                // If the loader reports cancellation or failure without throwing, no status is set
                // here, so it stays LOADING and null is returned.
                if (! this.loader.isCancelled()
                    && ! this.loader.hasFailed())
                {
                    final long   timestamp;
                    final long   age_millisecs;

                    // Compute the age of the playlist.

                    timestamp = this.loader.timestamp;
                    // For example, a timestamp 3,600,000 ms before now gives an age of one hour,
                    // within the 24-hour default, so the playlist is FRESH; a timestamp later than
                    // now gives a negative age and is STALE unless the limit is 0 or below.
                    age_millisecs = current_time_millisecs - timestamp;

                    // If not too old, build it.

                    if (   max_age_millisecs <= 0
                            || (   age_millisecs >= 0
                            && age_millisecs <= max_age_millisecs))
                    {
                        // Only this branch builds a playlist and notifies AudioService; a stale
                        // file is read but never turned into a playlist.
                        loaded_playlist = this.loader.createPlaylist (this);
                        this.setStatus (PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded
                            (loaded_playlist);
                    }
                    else
                        this.setStatus (PlaylistStatus.STALE);
                }
            }
            catch (final FileNotFoundException file_not_found_exception)
            {
                this.setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException io_exception)
            {
                io_exception.printStackTrace();
                this.setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        // Non-null only in the FRESH case.
        return (loaded_playlist);
    } // loadPlaylist


    /**
    * Saves a playlist.
    */


    private void savePlaylist (  Playlist  playlist_to_save,
                                String    filename
                            )
    {
        // A null or empty filename, or a null playlist, skips saving and goes straight to the
        // ERROR_SAVING path below.
        if (   filename != null
                && (! "".equals (filename))
                && playlist_to_save != null)
        {
            this.setStatus (PlaylistStatus.SAVING);

            // The saver replaces this.loader, which is why onDestroy leaves the loader alone while
            // the status is SAVING.
            this.loader = new Playlist.PlaylistLoader (playlist_to_save);

            if (this.loader != null)
            {
                try
                {
                    this.loader
                    .   save (this, filename);
                    this.setStatus (PlaylistStatus.SAVED);

                    final Intent      playlist_saved_intent;

                    playlist_saved_intent = new Intent();
                    playlist_saved_intent
                        .   setAction (BROADCAST_PLAYLIST_SAVED);

                    playlist_saved_intent.addCategory
                        (Intent.CATEGORY_DEFAULT);

                    playlist_saved_intent.putExtra
                        (EXTRA_FILENAME, filename);

                    this.broadcastManager
                        .   sendBroadcast (playlist_saved_intent);

                    // Returning here skips the error path, which handles both rejected arguments
                    // and a failed save.
                    return;
                }
                catch (final IOException io_exception)
                {
                    // After an IOException control falls through to ERROR_SAVING and an error
                    // broadcast.
                    io_exception.printStackTrace();
                }
            }
            else
                return;
        }

        this.setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    } // savePlaylist


    /**
    * Sets the current status of this manager.
    */


    private void setStatus (final PlaylistStatus status)
    {
        // The field feeds the status extras of broadcasts; the preferences copy serves the static
        // getStatus readers.
        this.status = status;

        final SharedPreferences   shared_preferences;

        shared_preferences = this
        .   getSharedPreferences
            (   PREFERENCES_NAME,
                Context.MODE_PRIVATE
            );

        if (shared_preferences != null)
        {
            final SharedPreferences.Editor   preferences_editor;

            preferences_editor = shared_preferences
                .   edit();

            if (preferences_editor != null)
            {
                preferences_editor
                    .   putString
                        (   "STATUS",
                            status.name()
                        );

                // commit() writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                preferences_editor
                    .   commit();
            }
        }
    } // setStatus


    /**
    * Provides access to the status of the manager.
    */


    static PlaylistStatus getStatus (ContextWrapper contextWrapper)
    {
        final PlaylistStatus      status;

        // UNKNOWN is returned when there are no preferences or no status has ever been stored.
        status = PlaylistStatus.UNKNOWN;

        final SharedPreferences   shared_preferences;

        shared_preferences = contextWrapper
        .   getSharedPreferences
            (   PREFERENCES_NAME,
                Context.MODE_PRIVATE
            );

        // contains() is checked first, so the getString default is never used; a stored name that
        // matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        return (   shared_preferences != null
                    && shared_preferences.contains ("STATUS")
                ?   PlaylistStatus.valueOf
                    (shared_preferences.getString
                        ("STATUS",
                            PlaylistStatus.UNKNOWN.name()))
                :   status);
    } // getStatus


    /**
    * Tells whether a playlist is being expanded.
    */


    static boolean isExpanding (final ContextWrapper contextWrapper)
    {
        // Each of these helpers reads the preferences once, so a status stored by the service
        // after the read is not reflected in the result.
        return (Audio464920_PlaylistManager.getStatus (contextWrapper)
            ==  PlaylistStatus.EXPANDING);
    } // isExpanding


    /**
    * Tells whether a playlist is being loaded or expanded.
    */


    static boolean isLoadingOrExpanding
        (final ContextWrapper contextWrapper)
    {
        final PlaylistStatus   status;

        status = Audio464920_PlaylistManager.getStatus (contextWrapper);
        return (   status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    } // isLoadingOrExpanding


    /**
    * Tells whether a playlist is being saved or expanded.
    */


    static boolean isSavingOrExpanding
        (final ContextWrapper contextWrapper)
    {
        final PlaylistStatus   status;

        status = Audio464920_PlaylistManager.getStatus (contextWrapper);
        return (   status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    } // isSavingOrExpanding


    /**
    * Creates an intent to load a playlist.
    */


    static Intent createLoadIntent
        (Context   context,
        String     filename
        )
    {
        final Intent   playlist_load_intent;

        // Names this class explicitly, so the request is delivered to this service whatever other
        // components handle the same action.
        playlist_load_intent = new Intent
            (   ACTION_LOAD,
                null,
                context,
                Audio464920_PlaylistManager.class
            );

        playlist_load_intent.putExtra
            (   EXTRA_FILENAME,
                filename
            );

        // Force loading...

        playlist_load_intent.putExtra
            (   EXTRA_MAX_AGE_MILLISECS,
                0L
            );

        return (playlist_load_intent);
    } // createLoadIntent


    /**
    * Notifies others that an error happened.
    */


    private void broadcastError
        (   final String   filename,
            final String   playlist_id
        )
    {
        final Intent      error_intent;

        error_intent = new Intent();
        error_intent.setAction (BROADCAST_ERROR);
        error_intent.addCategory (Intent.CATEGORY_DEFAULT);

        // Callers set the status before calling here, so the extra carries the specific failure,
        // such as CANCELLED_LOADING or ERROR_SAVING.
        error_intent.putExtra
            (EXTRA_STATUS, this.status.name());

        // The filename and id extras are added only when given, so receivers must allow for either
        // one being missing.
        if (filename != null)
            error_intent.putExtra (EXTRA_FILENAME, filename);

        if (playlist_id != null)
            error_intent.putExtra (EXTRA_PLAYLIST_ID, playlist_id);

        this.broadcastManager.sendBroadcast (error_intent);
    } // broadcastError


    /**
     * Receivers can combine this prefix with the broadcast suffixes to register for this manager's
     * events.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    } // getActionPrefix

} // Audio464920_PlaylistManager
