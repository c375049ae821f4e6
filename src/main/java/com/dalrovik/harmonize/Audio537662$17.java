/*
 * Handles the track data for one AudioItem. It dismisses dialog 3, clears the owner's pending task
 * and track, fills the owner's trackInfo fields from the item and the track, and then opens dialog
 * 2 scrolled to the top.
 */
package com.dalrovik.harmonize;

final class Audio537662$17 implements TrackCallback {
    final AudioItem item;
    final Audio537662 audio;

    @Override
    public final void onTrackData(TrackData track) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        if (track != null) {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrack = null;
        audio.showDialog(2);
    }

    Audio537662$17(Audio537662 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
