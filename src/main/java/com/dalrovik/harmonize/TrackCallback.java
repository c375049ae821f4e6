package com.dalrovik.harmonize;

/**
 * Answer of the thinner track-data route (Audio537662$17); null when no data was found.
 */
interface TrackCallback {
    void onTrackData(TrackData track);
}
