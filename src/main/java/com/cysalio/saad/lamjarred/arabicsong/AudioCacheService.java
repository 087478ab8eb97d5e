/*
 * Holds the in-memory map of cached audio items for the selected cache file and runs the helper
 * services that download audio and save, load or update cache files. Requests arrive as start
 * intents or public method calls. Each job goes to a helper service. The outcome comes back as a
 * local broadcast, which an inner receiver applies to the active map before sending out an
 * AudioCache event. Maps are shared through a static registry keyed by file name. Load and save
 * timestamps decide whether a save is due, and a pending-download set plus a counter keep the
 * service in the foreground while downloads run.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
    extends Service
    implements ActionController
{
    /**
     * Actions accepted by onStartCommand. SAVE_CACHE and LOAD_CACHE read EXTRA_FILENAME. DOWNLOAD
     * reads the URI, overwrite and autoplay extras. DELETE takes the cache key from
     * EXTRA_FROM_URI.
     */
    public final static String ACTION_START_UPDATE = "com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.cysalio.saad.lamjarred.arabicsong.AudioCache.action.DELETE";

    /**
     * EXTRA_ONLY_IF_CHANGED turns a SAVE_CACHE request into a no-op unless a load or status change
     * is newer than the last completed save. EXTRA_STATUS carries a CacheItem.CacheState name in
     * STATUS_CHANGE broadcasts.
     */
    public final static String EXTRA_FILENAME = "com.cysalio.saad.lamjarred.arabicsong.extra.FILENAME";
    public final static String EXTRA_ONLY_IF_CHANGED = "com.cysalio.saad.lamjarred.arabicsong.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_STATUS = "com.cysalio.saad.lamjarred.arabicsong.extra.STATUS";

    /**
     * Extras that travel with download jobs. The source URI doubles as the cache key.
     * EXTRA_AUDIO_CACHE_FILENAME records which cache file was selected when the job was queued, so
     * its result can be routed to the right map.
     */
    public final static String EXTRA_FROM_URI = "com.cysalio.saad.lamjarred.arabicsong.extra.FROM_URI";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.cysalio.saad.lamjarred.arabicsong.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_AUTOPLAY = "com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.cysalio.saad.lamjarred.arabicsong.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_OVERWRITE = "com.cysalio.saad.lamjarred.arabicsong.extra.OVERWRITE";

    /**
     * Static registry from cache file name to map, shared by every instance in the process and
     * created on first registration. It keeps a map reachable after a switch to another file, and
     * lets the map being saved be found by its file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Reports the outcome of a deletion done by the map itself: a DELETED broadcast on success,
     * otherwise an ERROR broadcast naming the path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                // The error text is a string resource formatted with the path that could not be
                // removed.
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Active map for currentFileName. It is replaced whenever the selected file changes and set to
     * null in onDestroy, so the public accessors below fall back to default values.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stamped on every status change and completed load, while lastSaveTime is stamped on every
     * completed save. A save counts as due only while lastLoadTime is strictly larger.
     */
    private long lastLoadTime;
    private long lastSaveTime;
    /**
     * Downloads started by this instance that have not settled yet. Each settle path decrements it
     * and clamps it at zero, and reaching zero ends foreground mode.
     */
    private int activeDownloads;
    /**
     * An empty string means no file is selected yet. That case changes how selectFile switches
     * maps.
     */
    private String currentFileName = "";
    /**
     * File to load once the in-flight save ends. Every save outcome starts it and then clears it.
     */
    private String queuedFileName = "";
    /**
     * Name of the load or save in flight, with "" meaning none. startLoading and startSaving use
     * them to refuse a second job for the same file.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * Keys of downloads still awaiting a result. The set is created on first use and reset to null
     * whenever it empties, so every reader must allow for null.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Installed on whichever map is active. Every status change counts as a modification: it
     * stamps lastLoadTime, so the next saveIfModified writes the map. It then re-broadcasts the
     * change and forwards it to listener when one is set.
     */
    private ActionController.StatusListener statusListener =
        new ActionController.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState status) {
                lastLoadTime = System.currentTimeMillis();
                broadcastStatusChange(key, status);
                if (listener != null) { listener.onStatusChanged(key, status); }
            }
        };
    private ActionController.StatusListener listener;


    @Override
    public void onCreate() {
        super.onCreate();
        // Helper services report through in-process local broadcasts, so all receivers and
        // outgoing events go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This id must stay equal to the one in
        // getNotificationBuilder, or download notifications would target a channel that was never
        // created. Low importance with no badge, lights or vibration keeps progress updates quiet,
        // and the channel is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map made by the field initializer is kept. Only a missing or EMPTY map is replaced
        // before the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only while its field is null, so registration happens once
        // per instance. onDestroy unregisters the same objects.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
            filter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
            filter.addAction(FileDownloader.BROADCAST_PROGRESS);
            filter.addAction(FileDownloader.BROADCAST_CANCELLED);
            filter.addAction(FileDownloader.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
            // The CANCELLED actions are literal strings. They must equal what the helper services
            // broadcast, or a cancelled save or load would never clear its in-flight name.
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(AudioCacheSaver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheLoader.BROADCAST_LOADED);
            filter.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(AudioCacheLoader.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheUpdater.BROADCAST_SAVED);
            filter.addAction("com.cysalio.saad.lamjarred.arabicsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(AudioCacheUpdater.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START_UPDATE)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the selected file. If both are empty,
            // startSaving's early return silently drops the request.
            if ((file == null || file.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                file = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged false the save always runs. With it true, lastLoadTime 2000 and
            // lastSaveTime 2500 save nothing, while 3000 against 2500 saves.
            if (!onlyIfChanged || isLoadNewerThanSave()) {
                saveFile(file);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if ((file == null || file.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                file = currentFileName;
            }
            // startLoading ignores null or empty names, so a load with no file and no selection
            // does nothing.
            startLoading(file);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // overwrite only decides whether an existing cached copy ends the request early.
            // autoplayIntent may be null.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // DELETE reuses EXTRA_FROM_URI as the cache key.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the active map under currentFileName only when something changed since the last
     * completed save. It runs when the last download settles and from onDestroy.
     */
    private void saveIfModified() {
        if (!isLoadNewerThanSave()) {
            return;
        }
        System.currentTimeMillis();
        startSaving(currentFileName, cacheMap);
    }

    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Null or empty names and a null map are ignored. A second request for the file already being
     * saved returns early until the saver reports back and clears savingFileName. The intent
     * carries only the file name, so the map is first registered under that name, where
     * findCacheMap can reach it. From API 26, ContextCompat.startForegroundService requires the
     * started service to call startForeground promptly.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null) {
            return;
        }
        if (filename.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Guarded like startSaving, but through loadingFileName. The loader receiver clears that guard
     * on regular loaded, cancelled, not-found and error outcomes. Loads start as ordinary
     * services. A queued name equal to this one is cleared because that load is now running.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (filename.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Empty keys are ignored. A null map removes the entry rather than storing it, which also
     * keeps null out of the ConcurrentHashMap, where put would throw.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key == null || key.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) { return; }
        if (map != null) {
            cacheMaps.put(key, map);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for an empty key, before the first registration, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap findCacheMap(String key) {
        if (key == null || key.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Reads the flag that markNotFound writes: "notfound_" plus the file name in the private
     * "AudioCacheService" preferences. An empty name is never reported as missing.
     */
    private boolean isFileNotFound(String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Starts a merge-mode load of another cache file, unless that file is already selected or was
     * marked missing. The merge flag sends the result down the loader receiver's merge path
     * instead of switching files. loadingFileName is not set, so startLoading's duplicate guard
     * does not see this load.
     */
    public final void loadIfAvailable(String filename) {
        if (filename.length() <= 0) { return; }
        boolean shouldLoad = !isFileNotFound(filename) && !filename.equals(currentFileName);
        if (!shouldLoad) { return; }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        intent.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * Makes filename's map the active one. With no registered map, a fresh empty map is registered
     * and a load from disk is started to fill it. Otherwise the registered map is reattached to
     * this service's listeners and, when load is true, absorbs the entries of the map active until
     * now. currentFileName changes in both cases, before any load completes.
     */
    private void switchCache(String filename, boolean load) {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (load && cacheMap != null && map != cacheMap) {
                // merge data from previous active cacheMap into this one
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Empty names and the already-selected file are ignored. When another file is selected, its
     * map is registered under the old name and saved before the switch, so that state stays
     * reachable. Only when no file was selected yet are the gathered entries merged into the new
     * file's map. Example: with "a" selected and nothing registered for "b", selecting "b" saves
     * "a", registers a new map for "b" and starts loading it.
     */
    public final void selectFile(String filename) {
        if (filename.length() <= 0) { return; }
        if (cacheMap != null) {
            if (filename.equals(currentFileName)) return;
            if (currentFileName != null && currentFileName.length() > 0) {
                // save current cache
                // register current active cache map
                registerCacheMap(currentFileName, cacheMap);
                // The save is only started. The switch below does not wait for it to finish.
                saveFile(currentFileName);
            } else {
                // nothing to save yet; switch and merge the current entries
                switchCache(filename, true);
                return;
            }
        }
        // Reached after saving the old file, or when there is no active map at all. No merge
        // happens in either case.
        switchCache(filename, false);
    }

    /**
     * Strictly greater, so equal stamps count as already saved.
     */
    private boolean isLoadNewerThanSave() {
        return lastLoadTime > lastSaveTime;
    }

    /**
     * ArraySet ignores a key added twice, so repeated DOWNLOADING broadcasts for one key keep a
     * single entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Tolerates both a null set and a null key.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Plain download with no overwrite or autoplay. It follows the same return rules as
     * enqueueDownload.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }
    /**
     * Built once and reused, so each progress update changes and rebuilds the same builder.
     * setOnlyAlertOnce keeps repeated updates silent, and setOngoing keeps the notification from
     * being swiped away during downloads.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final String CHANNEL_ID = "audio_cache";
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Returns true when the job is already pending or the file is already on disk. Returns false
     * when there is no active map, no URI, or the cache is unavailable. Otherwise the item is
     * marked QUEUED and gets a path inside the map's directory. A FileDownloader job is started,
     * tagged with the selected file name, and the service enters foreground mode and counts the
     * download.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }

        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // A cached entry whose file has vanished from disk falls through and is downloaded again.
        // overwrite skips this check entirely.
        if (!overwrite && cacheMap.isCached(uri)) {
            String filePath = cacheMap.getFilePath(uri);
            File f = new File(filePath);
            if (f.exists()) {
                // For an existing copy, the item is reset to READY and ALREADY_IN_CACHE carries
                // the key and path. Neither the pending set nor the counter changes.
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.cysalio.saad.lamjarred.arabicsong.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (!CacheSettings.isAvailable()) {
            return false;
        }
        // mkdirs creates missing parent directories and does nothing when the directory already
        // exists.
        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        // The path is stored in the map before the job starts, so the downloader's target and a
        // later getFilePath agree.
        final String filePath = cacheMap.makeFilePath(uri);
        cacheMap.setFilePath(uri, filePath);

        // Construct our Intent specifying the Service
        Intent intent = new Intent(this, FileDownloader.class);
        // Add extras to the bundle
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, cacheMap.getFilePath(uri));
        // The downloader is asked for audio content and told to reject text/html responses.
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the job with the file selected now. A result that arrives after a switch no longer
        // matches currentFileName and is handed to AudioCacheUpdater.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
        // start the service
        startService(intent);

        // start foreground service for download
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter rises once per started job, matching the single decrement in whichever
        // receiver settles it. Every job calls startForeground with the same notification id, so
        // only one notification is shown.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
        // Added last. The isPendingDownload check at the top of this method then answers a second
        // request for the same URI with an early true.
        addPendingDownload(uri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. The outcome returns as a FileDownloader
     * CANCELLED broadcast, which settles the pending set and the counter.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) { return; }
        CacheItem.CacheState currentStatus = cacheMap.getStatus(uri);
        if (currentStatus != CacheItem.CacheState.QUEUED && currentStatus != CacheItem.CacheState.DOWNLOADING) { return; }

        Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        startService(intent);
    }

    /**
     * Returns false when the cache is unavailable or the key is not cached. Otherwise it returns
     * true, even when the stored path is empty and nothing is touched. A file on disk is removed
     * asynchronously and the item is reset afterwards.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0 || !CacheSettings.isAvailable()) { return false; }
        if (!cacheMap.isCached(uri)) { return false; }

        final String filePath = cacheMap.getFilePath(uri);
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if (file.exists()) {
                // The map is kept here, as onDestroy drops cacheMap before the deletion may end.
                final AudioCacheMap map = cacheMap;
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            map.setPlayable(uri, false);
                            map.setStatus(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, filePath);
                        } else {
                            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
            } else {
                // With no file to delete, the item is reset at once and no DELETED broadcast is
                // sent.
                cacheMap.setPlayable(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * With no active map, as after onDestroy, these delegating accessors return empty or false
     * values instead of throwing.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final void setPlayable(String key, boolean playable) {
        if (cacheMap != null) {
            cacheMap.setPlayable(key, playable);
        }
    }

    /**
     * Passes a percentage to the active map's progress for the key.
     */
    public final void setProgress2(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        if (cacheMap != null) {
            // Detaching the listeners stops the map, which may stay in the static registry, from
            // calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // broadcast triggers
    //region Trigger Broadcasts

    final void broadcastDownloaded(String from, String to) {
        // The DOWNLOADED event puts the key in EXTRA_FROM_URI and the local file in TO_PATH.
        // DOWNLOADING, DELETED and ALREADY_IN_CACHE use the same two extras.
        Intent intent = new Intent();
        intent.setAction("com.cysalio.saad.lamjarred.arabicsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.cysalio.saad.lamjarred.arabicsong.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The SAVED, LOADED and CANCELLED events carry only the cache file name under EXTRA_FILENAME.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cysalio.saad.lamjarred.arabicsong.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cysalio.saad.lamjarred.arabicsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cysalio.saad.lamjarred.arabicsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the state as its enum name and the key under the FILE extra. A null status would
     * fail at name().
     */
    final void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.cysalio.saad.lamjarred.arabicsong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.cysalio.saad.lamjarred.arabicsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used by the save and load paths and
     * for downloader errors that carry no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cysalio.saad.lamjarred.arabicsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keyed error carrying both a readable message and the key it concerns.
     */
    final void broadcastErrorFor(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cysalio.saad.lamjarred.arabicsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    //endregion

    /* Receivers */

    //region Receivers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the five FileDownloader outcomes. The map is changed only for keys that are
            // current or tracked, while the counter is settled only for keys that are current or
            // pending.
            String action = intent.getAction();
            String requestFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Compared against currentFileName at delivery time, so a file switch between enqueue
            // and result makes this false.
            boolean isCurrent = requestFileName != null && requestFileName.equals(currentFileName);
            if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key))) {
                    String path = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // Re-adding a key that is already pending changes nothing. A tracked key that
                    // was not pending yet is recorded, so its final outcome still settles the
                    // pending set.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                        cacheMap.setPlayable(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The autoplay PendingIntent is fired only after the file is marked
                        // playable. A cancelled intent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the key leaves the pending set, since isPendingDownload
                        // would be false afterwards and the decrement would be lost.
                        boolean shouldUpdateCounter = isCurrent || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Example: with two downloads running the counter is 2. The first result
                        // takes it to 1, the second to 0, which saves if anything changed and
                        // calls stopForeground(true), removing the notification.
                        if (shouldUpdateCounter) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for a file that is no longer selected goes to AudioCacheUpdater
                    // with all original extras plus the routing fields, started as a foreground
                    // service. Its later broadcast settles any pending entry still left. If the
                    // key was also tracked here, the block above already removed it from the
                    // pending set, so the counter cannot drop twice.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                        // A missing routing field drops the hand-off. Returning here skips nothing
                        // else, since the remaining branches test other actions.
                        if (requestFileName == null || requestFileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
                            return;
                        }
                        final Intent saveIntent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            saveIntent.putExtras(intent.getExtras());
                        }
                        saveIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, requestFileName);
                        saveIntent.putExtra(AudioCacheUpdater.EXTRA_KEY, key);
                        saveIntent.putExtra(AudioCacheUpdater.EXTRA_PATH, path);
                        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                    }
                }
            }

            if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key))) {
                    long progress = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
                    String filename = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                    if (filename != null) {
                        // Keeps only the last path segment for the notification text, trying '/'
                        // first and '\\' only when there is no '/'. For example,
                        // "/cache/audio/x.mp3" becomes "x.mp3", and a name with no separator is
                        // shown whole.
                        int posSlash = filename.lastIndexOf('/');
                        if (posSlash < 0) {
                            posSlash = filename.lastIndexOf('\\');
                        }
                        if (posSlash >= 0) {
                            filename = filename.substring(posSlash + 1);
                        }
                    } else {
                        filename = "";
                    }

                    // Update notification
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // Posts under the foreground notification's id, so each progress update
                    // replaces that notification. Both byte counts are narrowed to int for the
                    // progress bar.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key) || isPendingDownload(key))) {
                    // A download requested before a switch to another file still settles the counter.
                    if (isCurrent || cacheMap.isTracked(key)) {
                        // Only keys the map knows get a status. A key that is merely pending goes
                        // straight to settling.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }
                    boolean shouldUpdateCounter = isCurrent || isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (shouldUpdateCounter) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            if (FileDownloader.BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key) || isPendingDownload(key))) {
                    // A download requested before a switch to another file still settles the counter.
                    if (isCurrent || cacheMap.isTracked(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                    }
                    // A downloader message is forwarded unchanged in an ERROR broadcast without
                    // the key. Without a message, the generic broadcastError is sent.
                    String errorMessage = intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cysalio.saad.lamjarred.arabicsong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cysalio.saad.lamjarred.arabicsong.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean shouldUpdateCounter = isCurrent || isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (shouldUpdateCounter) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Applies save outcomes only for the name in savingFileName and ignores all others. Each
     * outcome clears that guard and then starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheSaver.BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) { return; }
                // A completed save stamps lastSaveTime, so isLoadNewerThanSave stays false until
                // the next status change or load.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(filename);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    queuedFileName = "";
                }
            }
            if ("com.cysalio.saad.lamjarred.arabicsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) { return; }
                broadcastCancelled(filename);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    queuedFileName = "";
                }
            }
            if (AudioCacheSaver.BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) { return; }
                broadcastError();
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Serves two kinds of load, told apart by EXTRA_MERGE_AND_DELETE. Regular loads come from
     * startLoading and switch files; merge loads come from loadIfAvailable and fold another file
     * into the selected one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheLoader.BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) { return; }
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (!filename.equals(currentFileName)) {
                        // A later load request for this file must not be taken as still running.
                        if (filename.equals(loadingFileName)) { loadingFileName = ""; }
                        return;
                    }
                    // load file and switch
                    switchCache(filename, true);
                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    // switchCache reuses the registered map and merges the previous active map
                    // into it when the two differ. The stamp then makes the next saveIfModified
                    // write the result back.
                    lastLoadTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                    return;
                }
                // Merge mode is ignored for the selected file and when no map is registered under
                // filename.
                if (filename.length() <= 0 || filename.equals(currentFileName)) { return; }
                AudioCacheMap oldMap = findCacheMap(filename);
                if (oldMap == null) { return; }
                if (oldMap != null) {
                    oldMap.mapListener = mapListener;
                    oldMap.statusListener = statusListener;
                    // The other file's map absorbs the active entries, becomes active, and is
                    // registered under the selected file's name, so the selected file now owns the
                    // combined data.
                    if (oldMap != cacheMap && cacheMap != null) {
                        oldMap.merge(cacheMap);
                    }
                    cacheMap = oldMap;
                    registerCacheMap(currentFileName, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // That file is deleted in the background and the outcome is ignored.
                File file = AudioCacheService.this.getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    }).execute(path);
                }
                // The file is marked missing and dropped from the registry, so loadIfAvailable
                // will not merge it again.
                markNotFound(AudioCacheService.this, filename);
                if (filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                lastLoadTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                return;
            }
            if ("com.cysalio.saad.lamjarred.arabicsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancel, not-found and error outcomes of a regular load clear the guard only when
                // they concern the load in flight.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if (AudioCacheLoader.BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false);
                // A missing file in merge mode is remembered so it is not retried. Merge-mode
                // errors below are dropped with no broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if (AudioCacheLoader.BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Settles downloads whose results were handed to AudioCacheUpdater after a file switch. No map
     * is touched here, and only keys still in the pending set move the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheUpdater.BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key == null || key.length() <= 0) { return; }
                String path = intent.getStringExtra(AudioCacheUpdater.EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // isCurrent is not known here, so pending membership alone decides. It is read
                // before the key is removed.
                boolean shouldUpdateCounter = isPendingDownload(key);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                broadcastDownloaded(key, path);

                if (shouldUpdateCounter) {
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }

            if ("com.cysalio.saad.lamjarred.arabicsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update still ends the download's lifetime, so the
                    // counter is settled the same way without any broadcast.
                    boolean shouldUpdateCounter = isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (shouldUpdateCounter) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            if (AudioCacheUpdater.BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    boolean shouldUpdateCounter = isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (shouldUpdateCounter) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    //endregion

    private static void markNotFound(Context context, String filename) {
        // Static, so any Context can record the flag that isFileNotFound reads: file "a" sets
        // "notfound_a" to true. apply updates the in-memory preferences at once and writes to disk
        // in the background.
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }
}
