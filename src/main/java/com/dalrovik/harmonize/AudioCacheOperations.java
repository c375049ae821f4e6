package com.dalrovik.harmonize;

/**
 * The download cache as its users see it. Status changes of the cache items are reported
 * through StatusListener.
 */
public interface AudioCacheOperations {

    interface StatusListener {
        void onStatusChanged(String id, CacheItem.Status status);
    }
}
