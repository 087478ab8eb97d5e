package com.cysalio.saad.lamjarred.arabicsong;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one: the map registered
 * under that name, else the file's contents, gets the key marked as downloaded and is saved.
 * Started as a foreground service, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {
    public final static String ACTION_SET_DOWNLOADED = "com.cysalio.saad.lamjarred.arabicsong.AudioCacheUpdater.action.SET_DOWNLOADED";
    public final static String BROADCAST_SAVED = "com.cysalio.saad.lamjarred.arabicsong.AudioCacheUpdater.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "com.cysalio.saad.lamjarred.arabicsong.AudioCacheUpdater.broadcast.ERROR";
    final static String EXTRA_KEY = "com.cysalio.saad.lamjarred.arabicsong.extra.KEY";
    final static String EXTRA_PATH = "com.cysalio.saad.lamjarred.arabicsong.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) { return; }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readCacheFile(this, filename);
                    }
                    catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setFilePath(key, path);
                map.setPlayable(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeCacheFile(this, filename, map);
                result = BROADCAST_SAVED;
            }
            catch (IOException | JSONException | IllegalArgumentException ignored) {
            }
        }
        // The request's extras go back with the result: the service reads the key, the path and
        // the autoplay request from them.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
