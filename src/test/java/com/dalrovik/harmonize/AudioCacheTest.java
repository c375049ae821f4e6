/*
 * Drives the screen Audio537662, its AudioCacheService and its AudioService under Robolectric to
 * check downloading, cancelling, deleting, saving and loading cached tracks and saved play
 * positions. Each test gets a fresh cache service and a broadcast receiver that records status
 * changes, the other cache broadcasts and the download notification's progress maximum.
 * Robolectric only records started and bound services, so open() wires this test's own service
 * instances to the screen's binds, and pumpUntil() hands each recorded start intent to its service
 * and idles the main looper until a condition holds. Static cache maps are cleared before each
 * test; screens, services and any local HTTP server are torn down after it.
 */
package com.dalrovik.harmonize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalrovik.harmonize.stream.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The track at row 2 of the screen; several tests also use the file path the cache derives
     * from it.
     */
    private static final String URL = "http://localhost:8000/files/track3.wav";
    /**
     * Prefix joined to a key name to build each extra key the tests put or read, e.g. X +
     * "STATUS".
     */
    private static final String X = "com.dalrovik.harmonize.extra.";

    private Application app;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private AudioService player;
    /**
     * Services other than the two held above, created on their first start intent and keyed by
     * class name so later intents reuse them; tearDown destroys them in insertion order.
     */
    private final Map<String, ServiceController<?>> started = new LinkedHashMap<>();
    private final List<ActivityController<Audio537662>> screens = new ArrayList<>();
    /**
     * STATUS extras of each STATUS_CHANGE broadcast in arrival order, e.g. QUEUED, DOWNLOADING,
     * DOWNLOADED.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Short name of every other recorded action except PROGRESS, such as DELETED or LOADED;
     * repeats are kept.
     */
    private final List<String> heard = new ArrayList<>();
    private String lastError;
    /**
     * Read from the download notification on each PROGRESS broadcast; stays 0 until one arrives.
     */
    private int progressMax;
    private StreamServer stream;
    private HttpServer slowServer;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so both the FileDownloader and the
            // AudioCache prefixes reduce to a bare name such as PROGRESS or SAVED.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (action.equals("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
            else if (action.equals("PROGRESS")) {
                // The service's receiver, registered first, has just updated the notification
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // Each PROGRESS overwrites the value, so after a download it holds the maximum
                // from the last update.
                progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
            else {
                heard.add(action);
                // Only ERROR broadcasts set lastError, from their FILE extra, and a later one
                // replaces an earlier one.
                if (action.equals("ERROR"))
                    lastError = intent.getStringExtra(X + "FILE");
            }
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // One process per run, as on a device: no receivers left over from earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports 60000 ms of length and no preparation delay, so tracks load
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The cache maps are static, so each test starts without them
        for (String name : new String[] {"audio_cache.dat", "Audio537662_cache.dat", "x.dat", "other.dat"})
            AudioCacheService.putCacheMap(name, null);
        // Built only after the maps are cleared, so anything its create step looks up in the
        // static maps starts empty.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // One filter holds the downloader's PROGRESS action and the seven AudioCache broadcast
        // actions; the receiver sorts them by their last name part.
        IntentFilter filter = new IntentFilter("com.dalrovik.harmonize.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "ALREADY_IN_CACHE"})
            filter.addAction("com.dalrovik.harmonize.AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service is created, which puts it behind the service's own
        // receiver for the same PROGRESS broadcast, since local receivers are called in
        // registration order.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Screens are ended first, through pause and stop to destroy, so they finish before the
        // services they are bound to are destroyed.
        for (ActivityController<Audio537662> screen : screens)
            screen.pause().stop().destroy();
        cacheController.destroy();
        for (ServiceController<?> controller : started.values())
            controller.destroy();
        if (stream != null)
            stream.stop();
        if (slowServer != null)
            slowServer.stop(0);
    }

    // The screen, bound to this test's cache service and player (Robolectric binds no real service)
    private Audio537662 open() {
        // A new player each call; once set, run() sends AudioService intents to it.
        player = Robolectric.buildService(AudioService.class).create().get();
        // Both binds are registered before the activity is built, so the screen's bind calls
        // receive these instances' binders.
        bind(new Intent("com.dalrovik.harmonize.audio.action.START", null, app, AudioService.class), player);
        bind(new Intent("com.dalrovik.harmonize.AudioCache.action.START", null, app, AudioCacheService.class), cache);
        ActivityController<Audio537662> screen = Robolectric.buildActivity(Audio537662.class).setup();
        screens.add(screen);
        // Runs what the screen posted during setup, such as its service connection callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private void bind(Intent intent, Service service) {
        // The binder comes from onBind on the instance itself, as the system would ask when a
        // client binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    // Robolectric only records started services: run each one, as the system would, until done
    private void pumpUntil(BooleanSupplier done) throws Exception {
        // A 10 s wall-clock deadline checked before each step, so a condition that never comes
        // fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass handles at most one recorded intent, oldest first; when none is queued, a
            // 10 ms sleep lets download or save threads progress.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null)
                run(intent);
            else
                Thread.sleep(10);
            // Idling after each step delivers local broadcasts and other main-thread work before
            // the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run(Intent intent) throws Exception {
        // Routed by target class: the test's own cache and player instances get the intent
        // directly, so their state stays visible to the assertions.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioCacheService.class.getName()))
            cache.onStartCommand(intent, 0, 1);
        else if (name.equals(AudioService.class.getName()) && player != null)
            player.onStartCommand(intent, 0, 1);
        else {
            // Also reached by AudioService intents while player is null, that is, when no screen
            // has been opened.
            ServiceController<?> controller = started.get(name);
            if (controller == null)
                started.put(name, controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            // The start id passed is the number of services created so far, not a count of
            // intents.
            controller.withIntent(intent).startCommand(0, started.size());
        }
    }

    // The row's context menu, built the way a long press builds it
    private static Menu menu(Audio537662 screen, int row) {
        // ContextMenuBuilder is filled by onCreateItemContextMenu for the given adapter row,
        // giving the menu a long press would build.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, row);
        return menu;
    }

    /**
     * Returns the first item in the group, or null when the menu has none; tests use null to
     * assert that an option is not offered.
     */
    private static MenuItem find(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private static void select(Audio537662 screen, int row, int group) {
        MenuItem item = find(menu(screen, row), group);
        assertNotNull("menu item " + group, item);
        // Fails the test when the screen reports the item as not handled.
        assertTrue(screen.onContextItemSelected(item));
    }

    private void startStream() throws Exception {
        // Serves stubs/stream/files on port 8000, the port in URL; tearDown stops it.
        stream = StreamServer.start(8000, new File("stubs/stream/files"));
    }

    private void send(String action, String key, String value) {
        // Starts the cache service with one extra; the intent is only recorded until pumpUntil or
        // run hands it over.
        app.startService(new Intent("com.dalrovik.harmonize.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + key, value));
    }

    // A downloaded track: its file in the cache directory and its cached mark
    private File cachedFile() throws Exception {
        // Marks the track as cached under the file name the map itself derives, with no download
        // involved.
        cache.cacheMap.setFileName(URL, cache.cacheMap.makeFileName(URL));
        cache.cacheMap.setCached(URL, true);
        File file = new File(cache.getFilePath(URL));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 100 zero bytes, so a later download of the real track shows up as a different
            // length.
            out.write(new byte[100]);
        }
        return file;
    }

    @Test
    public void downloadFetchesTheTrackShowsProgressAndSavesTheCacheFile() throws Exception {
        startStream();
        Audio537662 screen = open();
        // Before any download the row 2 menu lacks group 19, which the assertions below expect
        // once the track is cached.
        assertNull(find(menu(screen, 2), 19));
        assertNull(find(menu(screen, 3), 12));  // not for the live stream

        select(screen, 2, 12);
        // Waiting for the saved cache file, not the DOWNLOADED status, also covers the map being
        // written to disk.
        pumpUntil(() -> app.getFileStreamPath("audio_cache.dat").exists());

        // The recorder saw exactly these three status changes, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        File file = new File(cache.getFilePath(URL));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        // The written file and the notification's progress maximum must both be 16044 bytes.
        assertEquals(16044, file.length());
        assertEquals(16044, progressMax);
        // Loaded from the file rather than the live map, which shows the mark was persisted.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(URL));
        // Once cached, row 2 offers group 19 and no longer offers group 12.
        assertNotNull(find(menu(screen, 2), 19));
        assertNull(find(menu(screen, 2), 12));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // the next frame lays out the rows
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.item_status)).getText().toString());
    }

    @Test
    public void downloadAndPlayPlaysTheFileWhenItLands() throws Exception {
        startStream();
        Audio537662 screen = open();

        // After group 11 the wait ends only once the player has loaded a track; the track must
        // then also be cached.
        select(screen, 2, 11);
        pumpUntil(() -> player.isTrackLoaded());

        assertTrue(cache.isCached(URL));
        assertEquals(URL, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        // isStreaming false is how the test tells playback of the cached copy from playback of the
        // live URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void stopDownloadingCancelsARunningDownload() throws Exception {
        // A file host that sends the first bytes, then waits
        CountDownLatch release = new CountDownLatch(1);
        // Takes port 8000, the same as URL, so the download reaches this server; the stream server
        // is not started here.
        slowServer = HttpServer.create(new InetSocketAddress(8000), 0);
        slowServer.createContext("/files/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Announces 100000 bytes but sends 1000, then holds the connection until released or
            // until 10 s pass.
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[99000]);
            }
            catch (Exception e) {
                // the client went away
            }
        });
        // A thread pool keeps the blocked handler from stalling the server's dispatcher thread.
        slowServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slowServer.start();
        Audio537662 screen = open();

        select(screen, 2, 12);
        // DOWNLOADING means the first bytes are in and the transfer is held on the latch.
        pumpUntil(() -> statuses.contains("DOWNLOADING"));
        // While the download runs, group 12 is not offered.
        assertNull(find(menu(screen, 2), 12));
        select(screen, 2, 13);
        // Hands the queued intent from group 13 to the cache service now, while the server still
        // holds the transfer open.
        run(shadowOf(app).getNextStartedService());
        // Released after the cancel so the server thread ends instead of waiting out its 10 s.
        release.countDown();
        pumpUntil(() -> statuses.contains("CANCELLED"));

        // A cancelled download leaves no state, no mark and no file, and group 12 is offered
        // again.
        assertEquals(CacheItem.CacheState.NONE, cache.cacheMap.getState(URL));
        assertFalse(cache.isCached(URL));
        assertFalse(new File(cache.getFilePath(URL)).exists());
        assertNotNull(find(menu(screen, 2), 12));
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedMark() throws Exception {
        Audio537662 screen = open();
        File file = cachedFile();

        // Group 19 on the cached row; the delete finishes later and is announced by DELETED.
        select(screen, 2, 19);
        pumpUntil(() -> heard.contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(cache.isCached(URL));
        assertEquals(CacheItem.CacheState.NONE, cache.cacheMap.getState(URL));
    }

    @Test
    public void htmlPageIsRefused() throws Exception {
        startStream();
        String page = "http://localhost:8000/7.html";
        // Sent without a screen: a DOWNLOAD naming an HTML page on the stream server.
        send("DOWNLOAD", "FROM_URI", page);
        // The refusal shows up as an ERROR status.
        pumpUntil(() -> statuses.contains("ERROR"));

        // The ERROR broadcast's FILE extra must name the refused content type; it doubles as the
        // assertion message.
        assertTrue(lastError, lastError.contains("text/html"));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void intentsWorkWithoutTheScreen() throws Exception {
        // No screen is opened here, so player stays null and every step goes through plain
        // intents.
        startStream();
        send("DOWNLOAD", "FROM_URI", URL);
        pumpUntil(() -> cache.isCached(URL));
        File file = new File(cache.getFilePath(URL));
        assertTrue(file.exists());

        // Saves the current map to x.dat; SAVED is heard when that save is done.
        send("SAVE_CACHE", "FILENAME", "x.dat");
        pumpUntil(() -> heard.contains("SAVED"));
        // Dropping the in-memory map for x.dat makes LOAD_CACHE read the file back.
        AudioCacheService.putCacheMap("x.dat", null);
        send("LOAD_CACHE", "FILENAME", "x.dat");
        pumpUntil(() -> heard.contains("LOADED"));
        assertTrue(AudioCacheService.getCacheMap("x.dat").isCached(URL));
        // Once that load has answered, the same file loads again
        AudioCacheService.putCacheMap("x.dat", null);
        send("LOAD_CACHE", "FILENAME", "x.dat");
        // heard already holds LOADED from the first load, so this wait checks the map itself.
        pumpUntil(() -> AudioCacheService.getCacheMap("x.dat") != null);

        send("DELETE", "FROM_URI", URL);
        pumpUntil(() -> heard.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(URL));
    }

    @Test
    public void cacheFileLoadsAndTheSyncClearsAMissingFilesMark() throws Exception {
        // Written before the screen opens, so the cache service finds it when it loads.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFileName(URL, saved.makeFileName(URL));
        saved.setCached(URL, true);
        // A position for a different track, which must survive the load.
        saved.setSavedPosition("track1.wav", 1234);
        saved.save(app, "audio_cache.dat");

        open();
        // Opening the screen loads audio_cache.dat and LOADED marks its end.
        pumpUntil(() -> heard.contains("LOADED"));
        assertEquals(1234, cache.cacheMap.getSavedPosition("track1.wav"));

        // Once loaded, the rows are synced with the files: the track's file is not there
        pumpUntil(() -> !cache.isCached(URL));
    }

    @Test
    public void oldScreenCacheIsMergedAndDeleted() throws Exception {
        // Saved under the old per-screen file name, holding one saved position.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setSavedPosition("track2.wav", 2500);
        old.save(app, "Audio537662_cache.dat");

        open();
        // The old file disappearing marks the end of the merge.
        pumpUntil(() -> !app.getFileStreamPath("Audio537662_cache.dat").exists());
        assertEquals(2500, cache.cacheMap.getSavedPosition("track2.wav"));
        // The old name is now reported by isNotFound.
        assertTrue(AudioCacheService.isNotFound(app, "Audio537662_cache.dat"));

        // With no FILENAME the save goes to audio_cache.dat; it is still written with
        // ONLY_IF_CHANGED set, so the merge counted as a change.
        app.startService(new Intent("com.dalrovik.harmonize.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true));
        pumpUntil(() -> heard.contains("SAVED"));
        // The merged position is in the saved file, not only in memory.
        assertEquals(2500, AudioCacheMap.load(app, "audio_cache.dat").getSavedPosition("track2.wav"));
    }

    // Plays the first track for five seconds, pauses it and moves on to the second
    private void playPauseAndMoveOn(Audio537662 screen) throws Exception {
        select(screen, 0, 14);
        pumpUntil(() -> player.isTrackLoaded());
        // Advances the main looper's clock 5 s, so track1.wav's position reaches at least 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        select(screen, 0, 16);
        pumpUntil(() -> player.isPaused());
        select(screen, 1, 14);
        // Waits for track2.wav by name, since isTrackLoaded alone could still hold for track1.wav.
        pumpUntil(() -> player.isTrackLoaded() && "track2.wav".equals(player.getCurrentItem().uri));
    }

    @Test
    public void pausedTrackResumesFromItsSavedPosition() throws Exception {
        Audio537662 screen = open();
        playPauseAndMoveOn(screen);
        // Moving off the paused track stored its position, at least the 5 s played.
        assertTrue(cache.cacheMap.getSavedPosition("track1.wav") >= 5000);

        select(screen, 0, 14);
        pumpUntil(() -> player.isTrackLoaded() && "track1.wav".equals(player.getCurrentItem().uri));
        assertTrue(player.getCurrentPosition() >= 5000);
    }

    @Test
    public void restartFromTheBeginningResetsTheSavedPosition() throws Exception {
        Audio537662 screen = open();
        playPauseAndMoveOn(screen);

        select(screen, 0, 18);  // offered for a track with a saved position
        // The reset is visible at once, with no intent to pump.
        assertEquals(0, cache.cacheMap.getSavedPosition("track1.wav"));
        // With no saved position left, row 0 no longer offers group 18.
        assertNull(find(menu(screen, 0), 18));
        // Plays the second track 3 s so the restart of the current track has a position to undo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        select(screen, 1, 18);  // and for the current track
        shadowOf(Looper.getMainLooper()).idle();
        // Under 1000 ms after 3 s of play shows the current track went back to its start.
        assertTrue(player.getCurrentPosition() < 1000);

        select(screen, 0, 14);
        pumpUntil(() -> player.isTrackLoaded() && "track1.wav".equals(player.getCurrentItem().uri));
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void resultForAnotherCacheFileGoesToTheUpdater() throws Exception {
        cache.openCache("audio_cache.dat", false);
        // The downloader's result for a different cache file, other.dat, naming a destination in
        // the current map's directory.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dalrovik.harmonize.FileDownloader.broadcast.DOWNLOADED")
                .putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat").putExtra(X + "FROM_URI", URL)
                .putExtra(X + "TO_PATH", cache.cacheMap.getDirectory() + "/t.wav"));
        // This DOWNLOADED is the AudioCache broadcast; the FileDownloader one sent above is not in
        // the recorder's filter.
        pumpUntil(() -> heard.contains("DOWNLOADED"));

        // The mark lands in other.dat while the open map does not even gain an entry.
        assertTrue(AudioCacheMap.load(app, "other.dat").isCached(URL));
        assertFalse(cache.cacheMap.contains(URL));
    }

    @Test
    public void fileMissingOnDiskIsDownloadedAgain() throws Exception {
        startStream();
        File file = cachedFile();
        // With the file on disk the request is answered from the cache: ALREADY_IN_CACHE and no
        // started service.
        assertTrue(cache.download(URL, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());

        // Only the file goes, the mark stays; the next request must notice the missing file and
        // download again.
        file.delete();
        assertTrue(cache.download(URL, false, false, null));
        pumpUntil(() -> heard.contains("DOWNLOADED"));
        // 16044 replaces the 100 bytes cachedFile wrote.
        assertEquals(16044, file.length());
        // The request answered from the cache held no download: the last one ends the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        send("SAVE_CACHE", "FILENAME", "x.dat");
        // The cache service handles SAVE_CACHE by queueing a second started intent for the service
        // that writes the file.
        run(shadowOf(app).getNextStartedService());
        Intent save = shadowOf(app).getNextStartedService();
        Thread.sleep(5);
        // The saver has written the file, and its answer has not come back yet
        ReflectionHelpers.callInstanceMethod(new Host().service(save.getComponent().getClassName()), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, save));
        // Changed after the saver has run but before its answer is delivered on the next idle, so
        // that save does not hold this change.
        cache.setSavedPosition("track1.wav", 1000);
        pumpUntil(() -> heard.contains("SAVED"));

        // ONLY_IF_CHANGED must still write, because the change came after the last written
        // snapshot.
        app.startService(new Intent("com.dalrovik.harmonize.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "FILENAME", "x.dat").putExtra(X + "ONLY_IF_CHANGED", true));
        // Waits for a second SAVED, later than the first.
        pumpUntil(() -> heard.lastIndexOf("SAVED") > heard.indexOf("SAVED"));
        assertEquals(1000, AudioCacheMap.load(app, "x.dat").getSavedPosition("track1.wav"));
    }

    @Test
    public void deleteEndingAfterTheServiceStopsClearsTheMark() throws Exception {
        File file = cachedFile();
        AudioCacheMap map = cache.cacheMap;
        // Starts the delete, then destroys the service before pumpUntil lets the delete finish.
        assertTrue(cache.deleteCached(URL));
        cacheController.destroy();

        // The map was taken before destroy, so the mark can still be checked once the service is
        // gone.
        pumpUntil(() -> !map.isCached(URL));
        assertFalse(file.exists());
    }
}
