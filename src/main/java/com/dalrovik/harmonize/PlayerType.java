package com.dalrovik.harmonize;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType {
    STREAM
}
