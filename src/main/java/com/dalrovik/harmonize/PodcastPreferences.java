/*
 * Reads the player type as an enum name from private preferences, falling back to STREAM when
 * nothing is stored; valueOf throws on an unknown name.
 */
package com.dalrovik.harmonize;

import android.content.Context;

/**
 * The app's player settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String value = context.getSharedPreferences("com.dalrovik.harmonize.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(value);
    }
}
