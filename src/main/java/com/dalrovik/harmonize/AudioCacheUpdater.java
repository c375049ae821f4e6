package com.dalrovik.harmonize;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME
 * (a cache file other than the service's current one) and answers SAVED or ERROR, echoing the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is AudioCacheService's, which starts this service.
        startForeground(0x5a7f, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.dalrovik.harmonize.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.dalrovik.harmonize.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalrovik.harmonize.extra.KEY");
        String path = intent.getStringExtra("com.dalrovik.harmonize.extra.PATH");
        String result = "ERROR";
        try {
            // The registered map when that file is open in this process, otherwise the file
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
            result = "SAVED";
        }
        catch (IOException | RuntimeException e) {
            // reported as ERROR
        }
        Intent broadcast = new Intent("com.dalrovik.harmonize.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
