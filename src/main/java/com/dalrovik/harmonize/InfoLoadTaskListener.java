package com.dalrovik.harmonize;

/**
 * Answers of TrackInfoTask and AssetInfoTask, on the main thread.
 */
interface InfoLoadTaskListener {
    // The track's tags, each null when missing; parseError when the source can't be read
    void onTrackInfo(String title, String album, String artist, String date, String trackNumber,
                     String description, String streamTitle, boolean parseError);

    void onStreamInfo(StreamInfo streamInfo);
}
