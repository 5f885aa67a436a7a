package com.dev.app.hala.turq;

/**
 * The audio cache as seen by its clients.
 */
public interface AudioCacheListener {

    /**
     * Told of each change to a cached item.
     */
    interface StatusCallback {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}
