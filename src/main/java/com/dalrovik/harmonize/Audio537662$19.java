package com.dalrovik.harmonize;

import android.widget.Toast;

final class Audio537662$19 implements Runnable {
    final Audio537662 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio537662$19(final Audio537662 this$0) {
        this.this$0 = this$0;
    }
}
