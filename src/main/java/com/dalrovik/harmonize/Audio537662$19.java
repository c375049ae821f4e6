/*
 * Runnable that dismisses dialog 3 and then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.dalrovik.harmonize;

import android.widget.Toast;

final class Audio537662$19 implements Runnable {
    final Audio537662 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio537662$19(final Audio537662 audio) {
        this.audio = audio;
    }
}
