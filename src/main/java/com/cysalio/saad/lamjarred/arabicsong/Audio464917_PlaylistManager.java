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
 * Requests run one at a time on the IntentService worker thread; cancel requests are handled on
 * the main thread in onStartCommand, so they can interrupt work in progress.
 */
public class Audio464917_PlaylistManager extends IntentService {
   /* IntentService for loading/expanding/saving playlists.
    *
    * Requests for loading, expanding or saving are sent to an
    * instance of this class, which handles the action in a
    * background thread and reports its results back in a local
    * broadcast intent.
    *
    * The format of the request intent should be:
    *
    *    Intent
    *    {
    *       Action: "com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.action.LOAD"
    *       Extras:
    *       {
    *          "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME": filename
    *          "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.MAX_AGE_MILLISECS": maxAgeMilliSecs
    *       }
    *    }
    *
    *    Intent
    *    {
    *       Action: "com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.action.SAVE"
    *       Extras:
    *       {
    *          "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME": filename
    *       }
    *    }
    *
    *
    * The received broadcast intent will be of the form:
    *
    *    Intent
    *    {
    *       Category: "android.intent.category.DEFAULT"
    *       Action: "com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.PLAYLIST_LOADED"
    *       Extras:
    *       {
    *           "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME": filename
    *           "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.PLAYLIST_ID": playlistId
    *       }
    *    }
    *
    *    Intent
    *    {
    *       Category: "android.intent.category.DEFAULT"
    *       Action: "com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
    *       Extras:
    *       {
    *           "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.STATUS": status
    *           "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME": filename
    *       }
    *    }
    *
    *    Intent
    *    {
    *       Category: "android.intent.category.DEFAULT"
    *       Action: "com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.PLAYLIST_SAVED"
    *       Extras:
    *       {
    *           "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME": filename
    *       }
    *    }
    *
    *    Intent
    *    {
    *       Category: "android.intent.category.DEFAULT"
    *       Action: "com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.broadcast.ERROR"
    *       Extras:
    *       {
    *           "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.STATUS": status
    *           "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME": filename (optional)
    *           "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.PLAYLIST_ID": playlistId (optional)
    *       }
    *    }
    */

   ////////////////////////////////////////////////////////////
   //
   // Constants
   //
   ////////////////////////////////////////////////////////////

   // Intent actions
   private static final String ACTION_ROOT = "com.cysalio.saad.lamjarred.arabicsong.Audio464917.PlaylistManager.";
   private static final String ACTION_LOAD = ACTION_ROOT + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_ROOT + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";

   // Intent extras
   public static final String EXTRA_STATUS = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.STATUS";
   public static final String EXTRA_FILENAME = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   // Broadcast intent actions
   private static final String BROADCAST_PLAYLIST_LOADED = ACTION_ROOT + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_ROOT + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = ACTION_ROOT + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_ROOT + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = ACTION_ROOT + "broadcast.ERROR";


   ////////////////////////////////////////////////////////////
   //
   // Private data members
   //
   ////////////////////////////////////////////////////////////

   // Playlist status
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   // Playlist loader object
   private volatile Playlist.PlaylistLoader playlistLoader;

   // Playlist expander object
   private volatile Playlist.PlaylistExpander playlistExpander;

   // Cancel in-progress load or save operation
   private volatile boolean cancelRequested;

   // Broadcast manager
   @SuppressWarnings({"CanBeFinal"})
   private LocalBroadcastManager broadcastManager;


   ////////////////////////////////////////////////////////////
   //
   // Public Static Methods
   //
   ////////////////////////////////////////////////////////////

   static public String getActionPrefix() {
      // Get the prefix for playlist manager intent actions
      return ACTION_ROOT;
   }


   ////////////////////////////////////////////////////////////
   //
   // Private static data
   //
   ////////////////////////////////////////////////////////////

   private static Playlist sPlaylist;

   /**
    * Shared static playlist, read by both the save and the expand actions; it is only replaced
    * when a load or expand succeeds.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      // Update the current playlist
      sPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      // Get the current playlist
      return sPlaylist;
   }


   ////////////////////////////////////////////////////////////
   //
   // IntentService overrides
   //
   ////////////////////////////////////////////////////////////

   @SuppressWarnings({"UnusedDeclaration"})
   public Audio464917_PlaylistManager() {
      super("Audio464917_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
   }


   @Override
   public void onDestroy() {
      // Stop a running loader unless a save is in progress,
      // and always stop a running expander.
      if ((status != PlaylistStatus.SAVING)
          && (playlistLoader != null)
          && (playlistLoader.isPending() || playlistLoader.isRunning())) {
         // A save reuses playlistLoader, so it is left running while saving; a load is cancelled
         // through its state field.
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ((playlistExpander != null)
          && (playlistExpander.isPending() || playlistExpander.isRunning())) {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }


   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Handle an explicit intent request (startService(...) call)

      if (intent != null) {
         final String action = intent.getAction();

         // Cancel has to act here: in onHandleIntent it would queue behind the very request it is
         // meant to stop.
         if (ACTION_CANCEL.equals(action)) {
            // User canceled the operation

            // Set cancel flag so in-progress loads or saves
            // can stop working as soon as possible.
            cancelRequested = true;

            // Stop the loader if one is running
            if (playlistLoader != null) {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel the expander if one is running
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }

            // After stopSelf the service is destroyed once work ends, and onDestroy cancels any
            // loader or expander still running.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }


   @Override
   protected void onHandleIntent(Intent intent) {
      // Implement the IntentService's request-handling method
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            // Perform a load action by itself (not part of a save)

            // Update playlist status
            setStatus(PlaylistStatus.LOADING);

            // Extract intent extras
            final String filename =
               intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is one day (86,400,000 ms) when the extra is absent;
            // createLoadIntent passes 0 instead.
            final long maxAgeMilliSecs =
               intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            // No file name to load from
            if ((filename == null) || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // Load playlist file
            @SuppressWarnings({"UnnecessaryLocalVariable"})
            final Playlist playlist =
               loadPlaylist(filename, maxAgeMilliSecs);

            // Send result to activity
            if (cancelRequested ||
                ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
               // Loader was canceled
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);

            } else if (playlist == null) {
               // Playlist was not loaded
               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // Status holds the reason the playlist was not loaded: STALE, NOT_FOUND or
               // ERROR_LOADING.
               broadcast.putExtra(EXTRA_STATUS, status.name());
               broadcast.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcast);

            } else {
               // Playlist was loaded successfully
               final Intent broadcast = createLoadedBroadcast(playlist, filename);
               if (broadcast != null) {
                  broadcastManager.sendBroadcast(broadcast);
               }
            }

         } else if (ACTION_SAVE.equals(action)) {
            // Perform a save action

            // Update playlist status
            setStatus(PlaylistStatus.SAVING);

            // Extract intent extras
            final String filename =
               intent.getStringExtra(EXTRA_FILENAME);

            // Save playlist
            savePlaylist(getCurrentPlaylist(), filename);
            return;

         } else if (ACTION_EXPAND.equals(action)) {
            // Expand a playlist

            boolean expandingError = false;
            boolean savePlaylist = false;

            // Update playlist status
            setStatus(PlaylistStatus.EXPANDING);

            // Extract intent extras
            final Playlist playlistPrev = getCurrentPlaylist();
            // Expanding needs a current playlist to supply the id, name and mode fields.
            if (playlistPrev == null) {
               // Nothing to expand
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            final String playlistPrevID = playlistPrev.id;
            Playlist playlistExpanded = null;
            final int filesResID =
               intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID =
               intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID =
               intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID =
               intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String playlistFileName =
               intent.getStringExtra(EXTRA_FILENAME);
            // Saving after the expand needs the flag set and a file name that is not empty; a null
            // name passes here but savePlaylist then rejects it.
            final boolean saveExpandedPlaylist = (!"".equals(playlistFileName)) &&
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand the playlist
            if (cancelRequested) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistPrev.id);
               return;
            } else if (playlistPrev != null) {
               final Resources resources = getResources();
               if (resources != null) {
                  playlistExpander =
                     new Playlist.PlaylistExpander(playlistPrev.id,
                                                   playlistPrev.name);

                  if (playlistExpander != null) {
                     // A resource id of 0 from a missing extra makes getStringArray throw
                     // Resources.NotFoundException.
                     final String[] files =
                        resources.getStringArray(filesResID);
                     final String[] titles =
                        resources.getStringArray(titlesResID);
                     final String[] descriptions =
                        resources.getStringArray(descriptionsResID);
                     final String[] trackTypes =
                        resources.getStringArray(trackTypesResID);

                     playlistExpander.loadMode = playlistPrev.loadMode;
                     playlistExpander.playlistMode = playlistPrev.playlistMode;
                     playlistExpander.repeatMode = playlistPrev.repeatMode;
                     playlistExpander.ownerClassName = playlistPrev.ownerClassName;

                     playlistExpanded =
                         playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                  }
               }
            }

            // Send result to activity
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
               // Expander was canceled
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistPrevID);

            } else if (playlistExpanded != null) {
               // Playlist was expanded successfully
               setStatus(PlaylistStatus.EXPANDED);
               // The service is updated with the previous playlist object, while the broadcast
               // carries the expanded one.
               AudioService.notifyPlaylistExpanded(playlistPrev);
               expandingError = false;

               // Send a broadcast intent to indicate
               // that the playlist was expanded successfully.
               final Intent broadcast = createExpandedBroadcast(playlistExpanded);
               if (broadcast != null) {
                  broadcastManager.sendBroadcast(broadcast);
               }

               // Save the newly-expanded playlist if requested
               savePlaylist = saveExpandedPlaylist;

            } else {
               expandingError = true;
            }

            // Signal failure to PlaylistActivity if we couldn't
            // expand the playlist.
            if (expandingError) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistPrevID);
            }

            // If we successfully generated an expanded playlist
            // and the user asked to save it, save it now.
            if (savePlaylist) {
               savePlaylist(playlistExpanded, playlistFileName);
            }

         } else if (ACTION_CANCEL.equals(action)) {
            // Cancel in-progress request
            // (already handled in onStartCommand()).
         }
      }
   }


   ////////////////////////////////////////////////////////////
   //
   // Private static constants
   //
   ////////////////////////////////////////////////////////////

   private final static String EXTRA_MAX_AGE_MILLISECS =
      "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.MAX_AGE_MILLISECS";


   ////////////////////////////////////////////////////////////
   //
   // Private methods
   //
   ////////////////////////////////////////////////////////////

   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      // Load playlist file
      Playlist playlist = null;

      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null) {
         try {
            // The time is taken before the load, so the load's own duration does not count toward
            // the age.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() &&
                !playlistLoader.hasFailed()) {
               long plAge = now - playlistLoader.timestamp;

               // A timestamp in the future (negative age) also counts as stale; maxAgeMilliSecs of
               // 0 or less turns the check off.
               if ((maxAgeMilliSecs > 0) &&
                   ((plAge < 0) || (plAge > maxAgeMilliSecs))) {
                  // Playlist is too old
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = playlistLoader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // Replace previous playlist with the new one
                  AudioService.notifyPlaylistLoaded(playlist);
               }
            }

         } catch (FileNotFoundException ex) {
            // No saved playlist file yet
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }


   private void savePlaylist(Playlist playlist, String filename) {
      // Save playlist to specified file

      // Sanity check -- We need a valid playlist and file name
      // to do anything here
      if ((playlist == null) ||
          (filename == null) || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // The loader is rebuilt around the playlist to be saved; onDestroy and cancel look at this
      // same field.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
         return;
      }
      try {
         playlistLoader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);

         // Send result to activity
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_SAVED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(intent);

         return;

      } catch (IOException ex) {
         ex.printStackTrace();
      }

      // Reached only when save throws IOException, because the success path returns early.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }


   private void setStatus(PlaylistStatus status) {
      // Update playlist status and write it to
      // the preferences
      this.status = status;

      SharedPreferences sharedPref =
         getSharedPreferences(ACTION_ROOT.substring(0, ACTION_ROOT.length()-1), Context.MODE_PRIVATE);
      if (sharedPref != null) {
         SharedPreferences.Editor editor = sharedPref.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            // commit writes synchronously, so another component calling getStatus sees the new
            // status straight away.
            editor.commit();
         }
      }
   }


   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
      // Read playlist status

      // Default return value
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      // Check the SharedPreferences to see what the status
      // of playlist loads and saves is. If it hasn't been
      // set yet, the default is UNKNOWN.
      SharedPreferences sharedPref =
         contextWrapper.getSharedPreferences(
            Audio464917_PlaylistManager.ACTION_ROOT.substring(0,
                              Audio464917_PlaylistManager.ACTION_ROOT.length()-1),
            Context.MODE_PRIVATE);
      if (sharedPref != null) {
         if (sharedPref.contains("STATUS")) {
            // valueOf throws if the stored name matches no PlaylistStatus constant, for example
            // after a constant is renamed.
            status =
               PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return status;
   }


   static boolean isExpanding(ContextWrapper contextWrapper) {
      // Check if playlist expanding is in progress
      return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }


   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      // Check if playlist loading or expanding is in progress
      final PlaylistStatus status = getStatus(contextWrapper);
      // The status lives in preferences, so these checks work from other components without a
      // bound service.
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }


   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      // Check if playlist saving or expanding is in progress
      final PlaylistStatus status = getStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }


   static Intent createLoadIntent(Context context, String filename) {
      // Create means to get data to the PlaylistManager
      Intent intent = new Intent(ACTION_LOAD, null,
                                 context, Audio464917_PlaylistManager.class);
      intent.putExtra(Audio464917_PlaylistManager.EXTRA_FILENAME, filename);

      // A max age of 0 disables the staleness check.
      intent.putExtra(Audio464917_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                      (long) 0);

      return intent;
   }


   private void broadcastError(String filename, String playlistID) {
      // Send failure to PlaylistActivity
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The broadcast carries the status at the time of sending, so setStatus must be called
      // before broadcastError.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistID != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      }
      broadcastManager.sendBroadcast(intent);
   }


   private static Intent createLoadedBroadcast(Playlist playlist, String filename) {
      // Create playlist loaded notification broadcast intent
      Intent broadcast = null;
      if (playlist != null) {
         broadcast = new Intent();
         broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);

         // Building the broadcast also makes this playlist the current static playlist, as a side
         // effect.
         setCurrentPlaylist(playlist);
         broadcast.putExtra(EXTRA_FILENAME, filename);
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      }

      return broadcast;
   }


   private static Intent createExpandedBroadcast(Playlist playlist) {
      // Create playlist expanded notification broadcast intent
      Intent broadcast = null;
      if (playlist != null) {
         broadcast = new Intent();
         broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);

         setCurrentPlaylist(playlist);
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      }

      return broadcast;
   }
}
