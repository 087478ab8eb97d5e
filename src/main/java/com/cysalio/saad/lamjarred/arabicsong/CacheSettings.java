package com.cysalio.saad.lamjarred.arabicsong;

import android.os.Environment;

import java.io.File;

/**
 * Download cache settings. Downloaded tracks go to the app's folder on external storage, so the
 * cache is available only while that storage is mounted.
 */
public class CacheSettings {
    /**
     * This is resolved against the external storage root in getDirectory. It is the app's own
     * folder only while it names this package.
     */
    private static final String APP_FOLDER = "Android/data/com.cysalio.saad.lamjarred.arabicsong/files";

    /** Tracks that were downloaded are played from the cache instead of streamed. */
    private static final boolean CACHE_ENABLED = true;
    /** Tracks left queued for download are downloaded when a playlist is shown again. */
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        // Storage is checked on every call, so the result follows mounting and removal.
        return CACHE_ENABLED && isAvailable();
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED && isCacheEnabled();
    }

    public static String getDirectory() {
        // The path comes back even when storage is not mounted; isAvailable tells whether it can
        // be used.
        return new File(Environment.getExternalStorageDirectory(), APP_FOLDER).getAbsolutePath();
    }
}
