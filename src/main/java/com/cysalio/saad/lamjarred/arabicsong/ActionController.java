package com.cysalio.saad.lamjarred.arabicsong;

/**
 * File download control: implemented by AudioCacheService, which downloads, cancels and deletes
 * cached tracks.
 */
public interface ActionController {
    interface StatusListener {
        /**
         * Called with the item's key and the cache state it has just moved to.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
