package com.dalrovik.harmonize;

import android.os.Environment;

/**
 * External storage, where the download cache keeps its files.
 */
public class Storage {

    // True when external storage is mounted for reading and writing
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
