/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onStartCommand handles cancel requests at once, on the main
 * thread, by setting flags on the current loader and expander. onHandleIntent then runs LOAD,
 * EXPAND and SAVE intents one at a time, in the order they were queued. The static current
 * playlist is set by a successful load or expand and is read by EXPAND and SAVE, so those actions
 * need a playlist already in place. setStatus writes progress to a field and to SharedPreferences,
 * where the static getStatus helpers read it back from any context.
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
 * Asynchronously loads, expands and saves playlist files.
 */
public class Audio464922_PlaylistManager extends IntentService
{
	// IntentService actions
	public static final String ACTION_LOAD = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts always carry EXTRA_STATUS with the status name, and carry the filename and
	 * playlist id only when those are non-null.
	 */
	public static final String BROADCAST_ERROR = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.broadcast.ERROR";
	
	// Data keys for intents and broadcasts
	public static final String EXTRA_FILES_RES_ID = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * LOAD falls back to 24 hours when this extra is absent, and a value of zero or less turns off
	 * the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.cysalio.saad.lamjarred.arabicsong.PlaylistManager.extra.STATUS";

	/**
	 * The status name is stored under this preferences file so other components can read it
	 * through getStatus without binding to the service.
	 */
	private static final String SHARED_PREFERENCES_KEY = "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager";
	private static final String SHARED_PREFERENCE_KEY_FOR_STATUS = "STATUS";

	/**
	 * The returned prefix matches the action and broadcast constants but not the EXTRA_ keys,
	 * which use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.cysalio.saad.lamjarred.arabicsong.Audio464922.PlaylistManager.";
	}

	/**
	 * Shared by every service instance and by callers of the static accessors, and replaced by
	 * each successful load or expand broadcast.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio464922_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These are volatile because onStartCommand and onDestroy write cancellation into them on the
	 * main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Nothing here sets this back to false, so it stays true for the rest of this service instance
	 * once a cancel arrives.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	
	public Audio464922_PlaylistManager()
	{
		super("Audio464922_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy()
	{
		// Can't cancel if playlist is being saved
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status, but only while it is still pending or
		// running.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	// Handles cancellation right away, before queued intents are processed
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{	
			final String action = intent.getAction();
			// A cancel is acted on here, before it joins the queue, so it can stop work that
			// onHandleIntent is running at that moment.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}

		// The cancel intent is still handed to super, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// Service operations are generally synchronous, but they are executed by an IntentService and so are asynchronous
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Load a playlist from a file
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// 24 hours
				
				Playlist playlist = null;
				
				// A missing or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast may then carry no filename.
				if (filename == null || filename.equals(""))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);
					
					// Check to see if the operation was cancelled
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}					
				}
				
				// A null result covers NOT_FOUND, STALE and ERROR_LOADING; if the loader only
				// reports hasFailed, the status is left at LOADING and that name goes out in the
				// broadcast.
				if (playlist == null)
					broadcastNotLoaded(filename);
				else
				{
					broadcastLoaded(playlist, filename);
				}

				return;
			}
			
			// Expand the current playlist into tracks using the given resource arrays
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the rest of this block works on a single
				// playlist even if it is replaced meanwhile.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String id = unexpandedPlaylist.id;
				// All four resource ids must be supplied, because a missing extra gives 0, which
				// is not a valid resource id for getStringArray.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; if the save flag is set, savePlaylist then
				// rejects the null and reports ERROR_SAVING after the expansion has succeeded.
				boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Make sure operation has not already been cancelled
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null)
				{
					Resources resources = getResources();
					
					if (resources != null)
					{						
						playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							
							// These modes and the owner are copied so the expanded playlist keeps
							// the settings of the one it replaces.
							playlistExpander.loadMode = unexpandedPlaylist.loadMode;
							playlistExpander.playlistMode = unexpandedPlaylist.playlistMode;
							playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
							playlistExpander.ownerClassName = unexpandedPlaylist.ownerClassName;

							// The expander is kept in a field during this call so a cancel or
							// onDestroy on the main thread can stop it partway.
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}

				// Check to see if the operation was cancelled
				if (playlistExpander != null && playlistExpander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				
				if (expandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the unexpanded playlist; broadcastExpanded then makes the
					// expanded one current, and only after that does the optional save write it.
					AudioService.notifyPlaylistExpanded(unexpandedPlaylist);
					broadcastExpanded(expandedPlaylist);
			
					if (doSave)
						savePlaylist(expandedPlaylist, filename);
				}

				return;
			}
			
			// Save a playlist
			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Whatever is current at this moment is saved; a null playlist or filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			
			// Cancel operation
			if (ACTION_CANCEL.equals(action))
			{
				// Do nothing.
				return;
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	// Private methods
	//---------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistLoader == null)
			return null;

		try
		{
			// The time is taken before loading, so the time the load itself takes does not count
			// toward the file's age.
			long now = System.currentTimeMillis();

			// The loader sits in a field during this call so a cancel on the main thread can mark
			// it CANCELLED partway.
			playlistLoader.load(this, filename);
			// Return nothing if operation was cancelled or failed
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			{
				long age = now - playlistLoader.timestamp;
				// For example, with maxAge 86400000 and a file saved 25 hours ago, age is
				// 90000000, which exceeds maxAge, so the result is STALE and null. A timestamp in
				// the future gives a negative age and is also stale.
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					// Do nothing.  Return null.
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before broadcastLoaded makes this playlist current.
					AudioService.notifyPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !filename.equals(""))
		{
			setStatus(PlaylistStatus.SAVING);
			// Setting SAVING first means onDestroy leaves this loader running while it writes.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
				return;
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				
				// Returning here skips the error path below; an IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Fall down to error handling below
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The current playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			currentPlaylist = playlist;

			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;

			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastNotLoaded(String filename)
	{
		// This check always passes on the LOAD path, because null filenames return earlier.
		if (filename != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			
			broadcast.putExtra(EXTRA_FILENAME, filename);
			
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
			
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
			
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
			
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename)
	{
		if (filename != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
			broadcast.putExtra(EXTRA_FILENAME, filename);
				
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Each call commits synchronously on the calling thread, so a status change is on disk
		// before the broadcast that follows it.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		
		editor.putString(SHARED_PREFERENCE_KEY_FOR_STATUS, status.name());
		editor.commit();
	}
	
	//---------------------------------------------------------------------------------------------
	// Public static methods, for accessing this service
	//---------------------------------------------------------------------------------------------

	// Retrieve status information about the playlist manager
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has been written yet; stored values always come from
		// status.name(), so valueOf can parse them.
		PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFERENCE_KEY_FOR_STATUS))
			returnedStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCE_KEY_FOR_STATUS, PlaylistStatus.UNKNOWN.name()));

		return returnedStatus;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// True while a LOAD or EXPAND is in progress, according to the last status saved.
		return status == PlaylistStatus.LOADING || status== PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// SAVING also covers the save that runs after an expand when the save flag is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// For constructing intent for loading playlist from file
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio464922_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a file loaded this way is accepted
		// however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return intent;
	}
}
