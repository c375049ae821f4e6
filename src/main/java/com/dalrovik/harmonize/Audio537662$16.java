/*
 * Relays the result of a track-info lookup for one AudioItem back to the owning Audio537662. A
 * result is shown through showTrackInfo; an error stores its status text in lastBadHtml only for
 * codes -3 and -1, and every other code is ignored.
 */
package com.dalrovik.harmonize;

final class Audio537662$16 implements TrackInfoFetcher.TrackInfoListener {
    final AudioItem item;
    final Audio537662 audio;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String status, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1: {
                audio.lastBadHtml = status;
            }
        }
    }

    Audio537662$16(Audio537662 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
