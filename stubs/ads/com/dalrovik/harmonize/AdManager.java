package com.dalrovik.harmonize;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service. The app's ad network is not rebuilt here: this shows no ad and
 * leaves the ad area of the screen hidden.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadInto(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
