package com.dalrovik.harmonize;

final class Audio537662$18 implements Runnable {
    final AudioItem item;
    final Audio537662 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio537662.access$5300(audio);
        Audio537662.access$5500(audio);
        // Same dialog swap as the track-data path, but only title and description come from the
        // item; the other fields are always blank.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio537662.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio537662$18(Audio537662 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
