package com.cysalio.saad.lamjarred.arabicsong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URL. All access is synchronized, because
 * AudioCacheSaver and AudioCacheUpdater read and write a map on their worker threads while the
 * main thread changes it. The listeners are called outside the lock.
 */
public class AudioCacheMap {
    public interface Listener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Shared placeholder for "no map"; compared by identity and never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    volatile Listener mapListener;
    volatile ActionController.StatusListener statusListener;

    public AudioCacheMap(Listener listener) {
        mapListener = listener;
    }

    public final synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public final synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /** The entry for the key, or an empty item (state NONE) when the key is not tracked. */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A tracked key gives the stored entry itself, not a copy, so writing to it changes the
        // map without taking the lock.
        return item != null ? item : CacheItem.empty();
    }

    public final synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Adds the entry when the key is new; the status listener hears of every change of state,
     * and of a new entry.
     */
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (key == null) { return; }
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            // This is decided before obtain creates the entry, so a new key counts as a change
            // whatever state it is given.
            changed = item == null || item.state != status;
            obtain(key).state = status;
        }
        // The field is read once into a local because the volatile field may be cleared by another
        // thread between the check and the call.
        ActionController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public final synchronized void setPlayable(String key, boolean playable) {
        if (key == null) { return; }
        obtain(key).cached = playable;
    }

    public final synchronized void setProgress(String key, int progress) {
        if (key == null) { return; }
        obtain(key).progress = progress;
    }

    public final synchronized void setFilePath(String key, String path) {
        if (key == null) { return; }
        obtain(key).fileName = path;
    }

    /**
     * For a tracked key, the path stored for it ("" if none). Anything else is taken as a file
     * name: an absolute path is returned as it is, a relative one is resolved in the cache
     * directory.
     */
    public final synchronized String getFilePath(String key) {
        // Example: an untracked "song.mp3" gives getDirectory() + "/song.mp3". A tracked key with
        // no stored path gives "".
        if (key == null || key.length() == 0) { return ""; }
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName != null ? item.fileName : "";
        }
        File file = new File(key);
        if (file.isAbsolute()) {
            return key;
        }
        return new File(getDirectory(), key).getPath();
    }

    public final String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /**
     * The file a download of the URI is stored in: the last segment of the URI, made safe for
     * a file name, behind a hash of the whole URI so that tracks of the same name do not clash.
     */
    public final String makeFilePath(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Copies the other map's entries into this one; where both have a key, the other wins. */
    public final void merge(AudioCacheMap other) {
        if (other == null || other == this) { return; }
        // The copy is taken under the other map's lock and put in under this one's. Never holding
        // both locks avoids a deadlock when two maps merge into each other at once. Fresh
        // CacheItems are built, so the maps share no entry objects, and no status listener is
        // told.
        Map<String, CacheItem> copy = other.copyItems();
        synchronized (this) {
            // A key already here keeps its place in the order, and new keys are appended.
            items.putAll(copy);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * Callers must hold this map's lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The form AudioCacheSaver writes to a cache index file. */
    final synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("cached", item.cached);
            // A null path is left out, and fromJson reads the missing field back as null.
            if (item.fileName != null) {
                json.put("fileName", item.fileName);
            }
            json.put("state", item.state.name());
            json.put("progress", item.progress);
            array.put(json);
        }
        return new JSONObject().put("items", array);
    }

    /** Reads what toJson wrote into a new map with no listeners. */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // The loaded map has no listeners until they are set.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // Missing fields default to false, 0 and NONE. A missing "items" or "key" throws
            // JSONException, and a repeated key keeps the last entry.
            item.cached = entry.optBoolean("cached");
            item.fileName = entry.optString("fileName", null);
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
            item.progress = entry.optInt("progress");
            map.items.put(entry.getString("key"), item);
        }
        return map;
    }
}
