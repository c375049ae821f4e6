package com.dalrovik.harmonize;

/**
 * A track's tags as TrackCallback gets them.
 */
final class TrackData {
    String artist;
    String album;
    String year;
}
