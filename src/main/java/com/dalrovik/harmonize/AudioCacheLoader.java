/*
 * Loads one saved cache map on the service's worker thread, hands it to AudioCacheService under
 * its file name, then reports the outcome as a local broadcast whose action ends in the result
 * word, so receivers register per outcome rather than reading an extra.
 */
package com.dalrovik.harmonize;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files into a new map, registers it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.dalrovik.harmonize.extra.FILENAME");
        String result;
        try {
            // The map is registered only after load returns, so any failure leaves whatever was
            // registered under that name in place.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException e) {
            // Bad versions, bad states and runtime errors all become ERROR; only a missing file is
            // reported apart.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dalrovik.harmonize.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrovik.harmonize.extra.FILENAME", fileName);
        // The flag is not acted on here; it is passed back, as false when absent, for the receiver
        // to act on.
        broadcast.putExtra("com.dalrovik.harmonize.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dalrovik.harmonize.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
