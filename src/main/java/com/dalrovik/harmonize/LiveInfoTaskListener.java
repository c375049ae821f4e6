package com.dalrovik.harmonize;

/**
 * Answers of LiveInfoTask, on the main thread.
 */
interface LiveInfoTaskListener {
    void onTrackInfo(ShoutcastInfo info);

    // The server could not be reached or its status page could not be read
    void onTrackInfoError();
}
