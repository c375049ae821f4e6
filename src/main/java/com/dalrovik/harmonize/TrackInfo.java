package com.dalrovik.harmonize;

/**
 * A stream's details as TrackInfoFetcher gives them: the same status page fields as ShoutcastInfo,
 * so Audio537662 shows them the same way.
 */
final class TrackInfo extends ShoutcastInfo {
}
