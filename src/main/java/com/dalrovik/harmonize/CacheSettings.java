package com.dalrovik.harmonize;

/**
 * Download cache settings. With auto-caching off (the default: the app has no settings screen
 * that turns it on), queued tracks wait for an explicit download.
 */
public class CacheSettings {

    static volatile boolean autoCache = false;             // Start queued downloads on their own

    public static boolean isAutoCache() {
        return autoCache;
    }
}
