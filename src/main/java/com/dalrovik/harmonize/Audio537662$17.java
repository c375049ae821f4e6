package com.dalrovik.harmonize;

final class Audio537662$17 implements TrackCallback {
    final AudioItem item;
    final Audio537662 audio;

    @Override
    public final void onTrackData(TrackData track) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio537662.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null track still opens the info dialog, with artist, album and year blanked so no
        // earlier track's values remain.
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
        Audio537662.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio537662.access$5500(audio);
        audio.showDialog(2);
    }

    Audio537662$17(Audio537662 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
