package com.dalrovik.harmonize;

import java.io.Serializable;

// What is known about how a track is streamed; held by AudioItem.
public class StreamInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean liveStream;

    public StreamInfo(boolean liveStream) {
        this.liveStream = liveStream;
    }

    // True for a live stream (track type "live"), which has no end and can't be downloaded.
    public boolean isLiveStream() {
        return liveStream;
    }
}
