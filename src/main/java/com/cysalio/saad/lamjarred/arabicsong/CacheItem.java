package com.cysalio.saad.lamjarred.arabicsong;

/**
 * One entry of an AudioCacheMap: what the cache knows about a single track, keyed in the map by
 * the track URL. The screens read the fields directly; they are written only through the map.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True while the downloaded file can be played from the cache. */
    public boolean cached;
    /** Path of the downloaded file, or null when nothing was stored for the track. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Saved playback position of the track. */
    public int progress;

    /**
     * These constructors are package-private, so items are created only within the package.
     */
    CacheItem() {
    }

    /**
     * Each field is copied by hand, so a new field must be added here too.
     */
    CacheItem(CacheItem other) {
        cached = other.cached;
        fileName = other.fileName;
        state = other.state;
        progress = other.progress;
    }

    /**
     * A fresh item for keys the cache does not track, so callers can read its fields without a
     * null check.
     */
    public static CacheItem empty() {
        // A new instance comes back on each call, so writing to it never reaches the map or other
        // callers.
        return new CacheItem();
    }
}
