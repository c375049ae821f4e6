package com.dalrovik.harmonize;

import android.content.Context;

/**
 * Titles of the screens listed in activity_000_classes, by index.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    static String getTitle(Context context, int index) {
        switch (index) {
            case 0:
                return context.getString(R.string.Audio537662_activity_title);
            default:
                return context.getString(R.string.app_name);
        }
    }
}
