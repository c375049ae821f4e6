/*
 * Keeps the in-memory audio cache map for the current cache file and runs the loading, saving and
 * downloading for it by starting separate services and listening to their local broadcasts. Each
 * outcome is passed on to the rest of the app as its own AudioCache broadcast. Maps are exchanged
 * with those services by file name through a static registry. loadingFile and savingFile admit one
 * running load and one running save, and a deferred load waits for the save to end. A change
 * timestamp against a save timestamp decides whether a save is needed. A download counter keeps
 * the service in the foreground until the last download finishes, and then a pending save is
 * written.
 */
package com.dalrovik.harmonize;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public query and setter goes to cacheMap and falls back to a default (false, "",
 * CacheItem.empty() or no action) when cacheMap is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheOperations {

    /**
     * Each receiver is created and registered once in onCreate and set back to null in onDestroy,
     * so the null checks there keep registration from happening twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The file whose map is cacheMap. It is the default file for SAVE_CACHE and LOAD_CACHE, and
     * download stamps it into each request so that the receivers can tell whether a result belongs
     * to the map that is open now.
     */
    String currentFile = "";
    /**
     * Name of the file the loader was last started for. loadFile uses it to skip a second start
     * for the same file, and the loader receiver ignores CANCELLED, FILE_NOT_FOUND and ERROR for
     * any other file. It is reset to "" on each outcome it handles.
     */
    private String loadingFile;
    /**
     * Name of the file whose save is running. startSaving will not start a second save for the
     * same name, and the saver receiver only acts on broadcasts for this name.
     */
    private String savingFile;
    /**
     * A load that waits for the running save. Each saver outcome starts it, and it is cleared
     * whenever a load of that file starts or finishes.
     */
    private String pendingLoadFile = "";
    /**
     * Compared by hasPendingChanges. Status changes and loads move lastChangeTime, and a SAVED
     * broadcast moves lastSaveTime to savingTime, when that save was started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save starts, not when it ends. For example, a change at 1000, a save started at
     * 1500 and a change at 1700 give lastSaveTime 1500 after SAVED, and 1700 > 1500 keeps that
     * last change pending.
     */
    private long savingTime;
    /**
     * Counts the downloads still open in this service. download adds one, and a finish, cancel or
     * error for a pending or current download takes one off. It is clamped at zero, and reaching
     * zero writes any pending changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs queued or downloading. The set is created lazily and set back to null when it empties,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so it outlives a single service instance and is shared with anything that calls
     * getCacheMap or putCacheMap. The ConcurrentHashMap is only created on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so all of
     * them stay inside the app process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast carrying
     * a formatted message that names the file.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String id, String fileName, boolean deleted) {
            if (deleted)
                broadcastDeleted(id, fileName);
            else
                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, fileName));
        }
    };

    /**
     * Replaced by openCache and by a merge-and-delete load, and set to null in onDestroy.
     * Receivers call it without a null check, so they must not run once it has been cleared.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Optional outside listener. Each status change is passed to it after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private AudioCacheOperations.StatusListener listener;

    /**
     * Obtained in onCreate. The PROGRESS handler reposts the download notification through it.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    static boolean isNotFound(Context context, String file) {
        if (file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + file, false);
        }
        return false;
    }

    /**
     * Sets the flag read by isNotFound. apply() writes it asynchronously, and null or empty names
     * are ignored.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && !file.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A strict comparison, so equal timestamps count as saved. Both values start at 0, so a new
     * instance has nothing pending until something stamps lastChangeTime.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFile. startSaving drops the call when currentFile is empty, when cacheMap
     * is null or when that file is already being saved.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Built once and reused, so each PROGRESS update only changes its text and progress bar. Its
     * channel id "audio_cache" matches the channel that onCreate creates on Android O and later.
     * Ongoing and alert-once keep it pinned without sounding on every update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(
                                    R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(
                                    android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Backed by a set, so adding a URI that is already there changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * The generic error. FILE is empty here, while broadcastErrorMessage sends the item id and a
     * message.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.dalrovik.harmonize.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.harmonize.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, which need not be currentFile, and registers it
     * in the static registry under that name.
     */
    final void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Makes filename the current file. If the registry has no map for it, a new empty map is
     * registered and the loader is started, and the loader's LOADED broadcast comes back here for
     * the same file.
     */
    final void openCache(String filename, boolean mergeAndDeleteFile) {
        // An existing map gets this service's listeners again so that its status changes and
        // delete results reach this instance.
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            newCacheMap.deleteListener = mapListener;
            newCacheMap.statusListener = itemListener;
            // With merge requested, the map that was current until now is merged into the
            // registered map. The same map is never merged into itself.
            if (mergeAndDeleteFile && (cacheMap != null) && (newCacheMap != cacheMap))
                newCacheMap.mergeFrom(cacheMap);
            cacheMap = newCacheMap;
        }
        currentFile = filename;
    }

    /**
     * Handles loader outcomes. MERGE_AND_DELETE loads fold another file into the current one.
     * Plain loads either open the current file or only announce a map that was loaded for later
     * use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrovik.harmonize.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.dalrovik.harmonize.extra.FILENAME");
                if ((file != null) && (file.length() > 0)) {
                    // Example: with current file "a", a merge load of "b" merges a's map into b's
                    // map, registers that map as "a", deletes b's stored file, flags "b" as not
                    // found and drops "b" from the registry.
                    if (intent.getBooleanExtra("com.dalrovik.harmonize.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the current file into itself is skipped without any
                        // broadcast.
                        if (!file.equals(currentFile)) {
                            boolean merged = false;
                            AudioCacheMap newMap = getCacheMap(file);
                            // If the registry has no map for the loaded file, merged stays false
                            // and nothing is broadcast.
                            if (newMap != null) {
                                newMap.deleteListener = mapListener;
                                newMap.statusListener = itemListener;
                                if (newMap != cacheMap) {
                                    if (cacheMap != null)
                                        newMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newMap;
                                // Registered under currentFile, not under the loaded name, so
                                // later lookups and saves of the current file get the merged map.
                                putCacheMap(currentFile, cacheMap);
                                merged = true;
                                // The stored copy of the merged file is removed in the background.
                                // Whether the delete succeeds is not checked.
                                File oldFile = getFileStreamPath(file);
                                String oldFilePath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    (new DeleteFilesTask(
                                            success -> {
                                                // don't care about the result
                                            }
                                    )).execute(oldFilePath);
                                }
                                // After this, isNotFound reports the file as gone and getCacheMap
                                // returns null for it.
                                markNotFound(AudioCacheService.this, file);
                                if (cacheMaps != null)
                                    cacheMaps.remove(file);
                            }
                            if (merged) {
                                // Stamped so that the merged result counts as an unsaved change
                                // and the next saveIfChanged writes it under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    }
                    else if (file.equals(currentFile)) {
                        // openCache with merge true keeps any entries already in memory by merging
                        // them into the map that was just loaded, and the timestamp below makes
                        // that merged result due for saving.
                        openCache(file, true);
                        if (file.equals(pendingLoadFile))
                            pendingLoadFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                    else if (file.equals(loadingFile)) {
                        // Another file than the current one: its map is registered for getCacheMap
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.dalrovik.harmonize.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel of the load in flight is passed on, and a stale one for an earlier
                // file is ignored.
                String file = intent.getStringExtra("com.dalrovik.harmonize.extra.FILENAME");
                if ((file != null) && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.dalrovik.harmonize.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A merge source that is missing is only flagged. A missing plain load of the file
                // in flight becomes a generic error.
                String file = intent.getStringExtra("com.dalrovik.harmonize.extra.FILENAME");
                if (intent.getBooleanExtra("com.dalrovik.harmonize.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                }
                else if ((file != null) && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.dalrovik.harmonize.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Loader errors for merge-and-delete loads are dropped without a broadcast.
                String file = intent.getStringExtra("com.dalrovik.harmonize.extra.FILENAME");
                if (!intent.getBooleanExtra("com.dalrovik.harmonize.extra.MERGE_AND_DELETE", false)) {
                    if ((file != null) && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Starting a load of another file while one runs replaces loadingFile, so the earlier load's
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are then ignored. A LOADED for currentFile is
     * still handled, because that check does not look at loadingFile.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalrovik.harmonize.extra.FILENAME", filename);
            // Set before the loader is started, so a second call for the same file is already seen
            // as a duplicate.
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingLoadFile))
                pendingLoadFile = "";
        }
    }

    /**
     * Tells listeners that the file's map is available, either as the current map or through
     * getCacheMap.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.harmonize.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.harmonize.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves. The broadcast itself does not say which
     * one it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.harmonize.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.harmonize.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each outcome, whether saved, cancelled or failed, clears savingFile before starting the
     * deferred load, so that load's own save guard and state see no save running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrovik.harmonize.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.dalrovik.harmonize.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save the changes still count as pending. Changes made while it ran count
                    // as pending too.
                    lastSaveTime = savingTime;
                    broadcastSaved(file);
                    savingFile = "";
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadFile(pendingLoadFile);
                        // Cleared again here because loadFile only clears it when it actually
                        // starts a load. It skips the start when that file is already loading.
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.dalrovik.harmonize.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.dalrovik.harmonize.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so its changes are still
                    // written by the next saveIfChanged.
                    broadcastCancelled(file);
                    savingFile = "";
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.dalrovik.harmonize.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.dalrovik.harmonize.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Sent only after a save that matches savingFile.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.harmonize.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.harmonize.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The intent carries only the file name, and the map is handed over through the static
     * registry under that name. The saver is started as a foreground service. As with loads, a
     * save of a different name replaces savingFile, and broadcasts from the earlier save are then
     * ignored.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)
                && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, cacheMap);
            intent.putExtra("com.dalrovik.harmonize.extra.FILENAME", filename);
            savingFile = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Reports the source URI together with the local path the file was written to.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.harmonize.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.harmonize.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalrovik.harmonize.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    // returns whether the url is already pending, already in cache or queued for download
    public final boolean download(String fromUri, boolean overwrite,
            boolean autoPlay, PendingIntent autoPlayIntent) {
        // a url that is already in the queue counts as success
        if (isPending(fromUri))
            return true;
        boolean res = false;
        // Returns false with no side effects for a null or empty URI or a null map, and also when
        // storage is unavailable and the file is not already present.
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // A cache entry whose file is gone from disk falls through and is downloaded again.
            // overwrite only skips this check.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                if ((new File(filePath)).exists()) {
                    res = true;
                    // Setting READY goes through the status listener, so it also stamps
                    // lastChangeTime and broadcasts STATUS_CHANGE.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dalrovik.harmonize.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalrovik.harmonize.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dalrovik.harmonize.extra.TO_PATH", filePath);
                    broadcaster.sendBroadcast(intent);
                }
            }
            if (!res && Storage.isAvailable()) {
                res = true;
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count goes up before startForeground, and every queued download calls
                // startForeground again with a fresh blank-text notification.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // The generated name is stored in the map and then read back through getFilePath,
                // so TO_PATH is the form the map reports and not the raw result of makeFileName.
                String filePath = cacheMap.makeFileName(fromUri);
                cacheMap.setFileName(fromUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalrovik.harmonize.extra.FROM_URI", fromUri);
                filePath = cacheMap.getFilePath(fromUri);
                intent.putExtra("com.dalrovik.harmonize.extra.TO_PATH", filePath);
                intent.putExtra("com.dalrovik.harmonize.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalrovik.harmonize.extra.AUTOPLAY", autoPlay);
                // Lets the downloader receiver match the result to the map that was current when
                // this download was requested.
                intent.putExtra("com.dalrovik.harmonize.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.dalrovik.harmonize.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.dalrovik.harmonize.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The downloader is never asked to overwrite, whatever the overwrite argument was.
                intent.putExtra("com.dalrovik.harmonize.extra.OVERWRITE", false);
                // do not accept HTML pages
                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.dalrovik.harmonize.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // The URI is recorded only after the downloader has been started. A second request
                // for it then returns true at once through isPending.
                addPendingDownload(fromUri);
            }
        }
        return res;
    }

    /**
     * False for a null URI and whenever no downloads are pending.
     */
    final boolean isPending(String uid) {
        return (pendingDownloads != null) && (uid != null) && pendingDownloads.contains(uid);
    }

    /**
     * A result counts as current when its AUDIO_CACHE_FILENAME equals currentFile. Results for
     * other cache files are still applied in memory when the current map contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            String audioCacheFile = intent.getStringExtra("com.dalrovik.harmonize.extra.AUDIO_CACHE_FILENAME");
            if ((audioCacheFile != null) && audioCacheFile.equals(currentFile))
                current = true;

            if ("com.dalrovik.harmonize.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (current || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.dalrovik.harmonize.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // DOWNLOADING adds the URI to the pending set but does not change
                    // activeDownloads.
                    addPendingDownload(fromUri);
                    // just broadcast this, so interested listeners can get it
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // A DOWNLOADED result is applied in memory when it matches, and it is also sent to the
            // updater when it was requested for another cache file. Both can happen for the same
            // broadcast.
            if ("com.dalrovik.harmonize.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalrovik.harmonize.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.dalrovik.harmonize.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalrovik.harmonize.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A PendingIntent that has been cancelled is skipped without
                                    // an error.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the URI leaves pendingDownloads, because isPending is false
                        // once it has been removed.
                        boolean fromQueue = current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (fromQueue) {
                            // Only downloads from this queue, or ones for the current file, lower
                            // the count. Reaching zero writes pending changes and removes the
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download is recorded in the cache file it was requested for. The
                    // updater's SAVED reply is handled by AudioCacheUpdaterReceiver.
                    if (!current) {
                        // record the download in the cache file it was requested for
                        String toPath = intent.getStringExtra("com.dalrovik.harmonize.extra.TO_PATH");
                        if ((audioCacheFile != null) && (!audioCacheFile.isEmpty())
                                && (fromUri != null) && (!fromUri.isEmpty())
                                && (toPath != null) && (!toPath.isEmpty())) {
                            // All extras of the downloader broadcast are copied, including
                            // AUTOPLAY and AUTOPLAY_INTENT, so the updater's reply can still
                            // trigger playback.
                            Intent updaterIntent = new Intent(
                                    "com.dalrovik.harmonize.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dalrovik.harmonize.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFile);
                            updaterIntent.putExtra("com.dalrovik.harmonize.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dalrovik.harmonize.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.dalrovik.harmonize.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the shared notification. Nothing is broadcast and the map
                // is not touched.
                String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (current || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.dalrovik.harmonize.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dalrovik.harmonize.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.dalrovik.harmonize.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // The text shown is the last path segment, cut at '/' or, when there is
                        // none, at '\'. For example, "/cache/a/song.mp3" gives "song.mp3", and a
                        // path with no separator is shown whole.
                        int slashIndex = toPath.lastIndexOf('/');
                        if (slashIndex < 0)
                            slashIndex = toPath.lastIndexOf('\\');
                        if (slashIndex >= 0)
                            fileName = toPath.substring(slashIndex + 1);
                        else
                            fileName = toPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes,
                                    (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }
            else if ("com.dalrovik.harmonize.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The item is marked CANCELLED when it matches. The counter and pending set only
                // change when it came from this queue or belongs to the current file.
                String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (current || cacheMap.contains(fromUri))) {
                    // A status change, so it also stamps lastChangeTime and makes the map due for
                    // saving.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalrovik.harmonize.FileDownloader.broadcast.ERROR".equals(action)) {
                // The item is set to ERROR, then an ERROR broadcast goes out, followed by the same
                // queue bookkeeping as a cancel.
                String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (current || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A message from the downloader travels in the FILE extra of the ERROR
                    // broadcast, and with no message the generic error with an empty FILE is sent.
                    String message = intent.getStringExtra("com.dalrovik.harmonize.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.dalrovik.harmonize.AudioCache.broadcast.ERROR");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.dalrovik.harmonize.extra.FILE", message);
                        broadcaster.sendBroadcast(newIntent);
                    }
                    else
                        broadcastError();
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.dalrovik.harmonize.AudioCache.broadcast.DOWNLOADING");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.dalrovik.harmonize.extra.FROM_URI", fromUri);
        newIntent.putExtra("com.dalrovik.harmonize.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * Handles the updater's outcomes for downloads recorded into a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrovik.harmonize.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.KEY");
                // A download the current map also holds was played and reported when it landed
                if ((fromUri != null) && (fromUri.length() > 0) && !cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.dalrovik.harmonize.extra.PATH");
                    if (intent.getBooleanExtra("com.dalrovik.harmonize.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalrovik.harmonize.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a download that this instance queued lowers the counter. Either way the
                    // download is reported through broadcastDownloaded.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.dalrovik.harmonize.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error from the updater only closes out the queue entry and sends no
                // broadcast.
                String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dalrovik.harmonize.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Carries the item id as FROM_URI and the deleted file's path as TO_PATH.
     */
    final void broadcastDeleted(String id, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.harmonize.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.harmonize.extra.FROM_URI", id);
        intent.putExtra("com.dalrovik.harmonize.extra.TO_PATH", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The id goes in FILE and the text goes in ERROR_MESSAGE. This is a different layout from the
     * download error, which puts its message in FILE.
     */
    final void broadcastErrorMessage(String id, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.harmonize.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.harmonize.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalrovik.harmonize.extra.FILE", id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns true once the request is accepted, before the background delete has reported. A
     * failure then arrives as an ERROR broadcast. Returns false for items that are not cached,
     * when storage is unavailable or when the id is empty.
     */
    public final boolean deleteCached(final String id) {
        if ((cacheMap != null) && (id != null) && (id.length() > 0) && Storage.isAvailable()
                && cacheMap.isCached(id)) {
            final String filePath = cacheMap.getFilePath(id);
            // onDestroy clears cacheMap; the answer still goes to the map it was asked of
            final AudioCacheMap map = cacheMap;
            // An empty path still returns true and leaves the item untouched.
            if ((filePath != null) && (filePath.length() > 0)) {
                if ((new File(filePath)).exists()) {
                    DeleteFilesTask task = new DeleteFilesTask(
                            success -> {
                                if (success) {
                                    map.setCached(id, false);
                                    map.setStatus(id, CacheItem.Status.READY);
                                    broadcastDeleted(id, filePath);
                                }
                                else
                                    broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, filePath));
                            }
                    );
                    task.execute(filePath);
                }
                else {
                    // When the file is already gone, the flags are reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setCached(id, false);
                    cacheMap.setStatus(id, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each status change on the map stamps lastChangeTime, which makes status updates enough to
     * mark the map for saving. The status travels as the enum name.
     */
    private AudioCacheOperations.StatusListener itemListener = new AudioCacheOperations.StatusListener() {
        @Override
        public void onStatusChanged(String id, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dalrovik.harmonize.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalrovik.harmonize.extra.STATUS", status.name());
            intent.putExtra("com.dalrovik.harmonize.extra.FILE", id);
            broadcaster.sendBroadcast(intent);
            // and pass it on to the listener too
            if (listener != null)
                listener.onStatusChanged(id, status);
        }
    };

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * False for any id when no map is open.
     */
    public final boolean isCached(String id) {
        return (cacheMap != null) && cacheMap.isCached(id);
    }

    public final String getFilePath(String id) {
        return (cacheMap != null) ? cacheMap.getFilePath(id) : "";
    }

    public final CacheItem getItem(String id) {
        return (cacheMap != null) ? cacheMap.getItem(id) : CacheItem.empty();
    }

    /**
     * Reports whether the map holds an entry for the id, which is the check the receivers use. It
     * does not look at the cached flag.
     */
    public final boolean isDownloaded(String id) {
        return (cacheMap != null) && cacheMap.contains(id);
    }

    public final void setItemStatus(String id, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(id, status);
    }

    /**
     * Writes the item's state field directly, so no status listener runs and lastChangeTime does
     * not move.
     */
    public final void setItemStatus(String id, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.getItem(id).state = state;
    }

    // The resume position of a track; a change is saved with the map
    public final void setSavedPosition(String id, int position) {
        // Not a status change, so lastChangeTime is stamped here so that the position gets saved.
        if (cacheMap != null) {
            cacheMap.setSavedPosition(id, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public final void setItemCached(String id, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(id, cached);
    }

    public final void setItemProgress(String id, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(id, progress);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, and for names
     * that are not registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * A null map removes the entry for that name. A null or empty name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    @Override
    public IBinder onBind (Intent intent) {
        // A new binder is created for each bind and wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcaster is obtained first because every receiver registers on it. The channel exists
     * before any notification is posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager
                .getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels only exist from Android O on. Creating the same channel id again
        // keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY map is replaced so that listeners are never attached to it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrovik.harmonize.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalrovik.harmonize.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalrovik.harmonize.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalrovik.harmonize.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrovik.harmonize.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrovik.harmonize.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalrovik.harmonize.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrovik.harmonize.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Clears any save name left over from an earlier lifetime, so that startSaving is
                // not blocked by it.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrovik.harmonize.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalrovik.harmonize.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalrovik.harmonize.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrovik.harmonize.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrovik.harmonize.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalrovik.harmonize.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrovik.harmonize.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so this instance never hears the outcome of this
        // save. The map stays reachable through the static registry.
        saveIfChanged();
        if (cacheMap != null) {
            // The listeners are detached because the map can outlive this service in the registry.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Every accessor checks for a null map, so calls that arrive after this return defaults.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only passes the callback on, and no cache state is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Only passes the callback on. Pending changes are written in onDestroy or when the last
     * download ends.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every action returns START_NOT_STICKY, so the system does not restart the service on its own
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up, which runs onCreate and registers the receivers.
        if (action.equals("com.dalrovik.harmonize.AudioCache.action.START")) {
            // nothing to do for this action
            return START_NOT_STICKY;
        }
        // With ONLY_IF_CHANGED the save happens only when there are unsaved changes. A missing
        // name falls back to currentFile, and startSaving drops the call when the name stays
        // empty.
        if (action.equals("com.dalrovik.harmonize.AudioCache.action.SAVE_CACHE")) {
            boolean changedOnly = intent.getBooleanExtra("com.dalrovik.harmonize.extra.ONLY_IF_CHANGED", false);
            String fileName = intent.getStringExtra("com.dalrovik.harmonize.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                fileName = currentFile;
            if (!changedOnly || hasPendingChanges())
                saveFile(fileName);
        }
        else if (action.equals("com.dalrovik.harmonize.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dalrovik.harmonize.extra.FILENAME");
            // A missing name falls back to currentFile, and loadFile ignores an empty name.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                fileName = currentFile;
            loadFile(fileName);
        }
        else if (action.equals("com.dalrovik.harmonize.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dalrovik.harmonize.AudioCache.action.DOWNLOAD")) {
            // The result of download is not used here. The caller learns the outcome from the
            // broadcasts.
            String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalrovik.harmonize.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.dalrovik.harmonize.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalrovik.harmonize.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.dalrovik.harmonize.AudioCache.action.DELETE")) {
            // deleteCached ignores a null or empty id.
            String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
