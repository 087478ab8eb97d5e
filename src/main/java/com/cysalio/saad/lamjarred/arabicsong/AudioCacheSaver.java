package com.cysalio.saad.lamjarred.arabicsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that cache index file in the app's
 * private files, then reports SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public final static String BROADCAST_SAVED = "com.cysalio.saad.lamjarred.arabicsong.AudioCacheSaver.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "com.cysalio.saad.lamjarred.arabicsong.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Each start through startForegroundService is answered with startForeground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is called before the intent is handed to the queue, so startForeground is made
        // within the time limit that startForegroundService sets, even while an earlier file is
        // still being written.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (filename == null || filename.length() == 0) { return; }
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        // The result also stays ERROR when the write fails, and the exception itself is dropped.
        String result = BROADCAST_ERROR;
        // With no map to write the service still answers, or it would wait for this file forever.
        if (map != null) {
            try {
                writeCacheFile(this, filename, map);
                result = BROADCAST_SAVED;
            }
            catch (IOException | JSONException ignored) {
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** On the "audio_cache" channel that AudioCacheService creates. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .build();
    }

    /**
     * Writes through a temporary file that replaces the old one, so a reader never finds half a
     * file. The saver and the updater may write the same map at the same time, hence the lock
     * around both taking its contents and writing them, so the later change is the one kept.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The lock is on the class, so writes of any map to any file run one at a time.
        synchronized (AudioCacheSaver.class) {
            // The snapshot is taken inside the lock. One taken outside could be written after a
            // newer one and overwrite it.
            byte[] data = map.toJson().toString().getBytes("UTF-8");
            File file = context.getFileStreamPath(filename);
            // The temp file sits beside the target in the same directory, so renameTo only swaps
            // the name.
            File temp = context.getFileStreamPath(filename + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
            } finally {
                // Closing in finally releases the file even when write throws, and the rename is
                // then skipped.
                out.close();
            }
            // On failure the old file stays untouched, and the temp file is removed before the
            // error is reported.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("cannot replace " + file.getPath());
            }
        }
    }
}
