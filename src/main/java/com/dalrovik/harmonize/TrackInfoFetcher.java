package com.dalrovik.harmonize;

/**
 * The thinner route to a stream's details that Audio537662$16 listens to; the screen's own
 * route, LiveInfoTask, is the one used. Only its listener is referenced.
 */
final class TrackInfoFetcher {

    interface TrackInfoListener {
        void onTrackInfo(TrackInfo trackInfo);

        // Codes -1 and -3 make the screen skip the stream's details next time (lastBadHtml)
        void onError(String status, int statusCode);
    }
}
