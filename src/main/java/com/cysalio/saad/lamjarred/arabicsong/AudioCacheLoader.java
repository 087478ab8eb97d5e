/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent takes the file
 * name, readCacheFile turns the file's bytes into a map through AudioCacheMap.fromJson, and the
 * outcome goes back on a local broadcast carrying the same file name. readCacheFile is static and
 * is also called by AudioCacheUpdater, which turns its FileNotFoundException into a new empty map.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file from the app's private files into an AudioCacheMap, registers the map
 * with AudioCacheService under the file name and then reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public final static String BROADCAST_LOADED = "com.cysalio.saad.lamjarred.arabicsong.AudioCacheLoader.broadcast.LOADED";
    public final static String BROADCAST_FILE_NOT_FOUND = "com.cysalio.saad.lamjarred.arabicsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public final static String BROADCAST_ERROR = "com.cysalio.saad.lamjarred.arabicsong.AudioCacheLoader.broadcast.ERROR";
    /**
     * Not acted on here: it is copied from the request into the result broadcast for the receiver
     * to use.
     */
    final static String EXTRA_MERGE_AND_DELETE = "com.cysalio.saad.lamjarred.arabicsong.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A missing or empty name ends the request with no broadcast at all, so nobody hears back
        // about it.
        if (filename == null || filename.length() == 0) { return; }
        String result;
        try {
            AudioCacheMap map = readCacheFile(this, filename);
            // The map must be in the registry before LOADED goes out: the service looks it up there.
            AudioCacheService.registerCacheMap(filename, map);
            result = BROADCAST_LOADED;
        }
        catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Defaults to false when the request did not set the flag.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // A missing file is reported as FILE_NOT_FOUND rather than ERROR, so a receiver can tell
        // "no index yet" from "unreadable index".
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // With a non-empty buffer, read returns at least one byte or -1, so the loop ends only
            // at end of file.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Decoded as UTF-8 to match the bytes AudioCacheSaver writes. Text without an "items"
        // array throws JSONException.
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
    }
}
