/*
 * Runnable that opens track-info dialog 2 using only the item's title and description. Before that
 * it dismisses dialog 3 and clears the pending task and track. Artist, album, year and shoutcast
 * are blanked and the scroll position is reset to zero.
 */
package com.dalrovik.harmonize;

final class Audio537662$18 implements Runnable {
    final AudioItem item;
    final Audio537662 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio537662$18(Audio537662 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
