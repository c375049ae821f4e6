package com.dalrovik.harmonize;

/**
 * One track's record in an AudioCacheMap: whether its file is cached, where the file is, how far
 * a download has got, the track's cache state and the position playback resumes from.
 */
public class CacheItem {

    // Download outcomes reported by the cache service and its downloader
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    // What the row shows for the track: its download state or the player's use of the file
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;                                 // The file is downloaded and complete
    public CacheState state = CacheState.NONE;             // Current cache state
    public String fileName = "";                           // File name inside the cache directory
    public int progress;                                   // Download progress
    public int savedPosition;                              // Resume position in ms, 0 = from the start

    // A fresh record for a track the map does not hold
    public static CacheItem empty() {
        return new CacheItem();
    }
}
