package com.dalrovik.harmonize;

import android.os.Handler;

/**
 * Runs a blink step every interval while running. The owner posts runnable to start it and
 * removes it from handler to stop it.
 */
final class ProgressBlinker {

    final Handler handler = new Handler();
    final Runnable runnable;
    long interval = 500;
    boolean running;

    ProgressBlinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
