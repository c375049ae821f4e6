/*
 * Tests that run the playlist manager service by calling onHandleIntent directly with LOAD, SAVE,
 * EXPAND and CANCEL request intents, then idle the main looper and collect the local broadcasts
 * that a registered receiver heard. A shared-preferences listener also records each status the
 * manager writes, together with its loading, saving and expanding flags at that moment, so a whole
 * sequence of state changes can be compared as one string. The current playlist is static and
 * shared between the tests and the service, so each test sets it before a request and reads it
 * afterwards. The last test drives the real screen activity and replays the manager requests it
 * started.
 */
package com.dalrovik.harmonize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// Audio537662_PlaylistManager driven by the intents the screen sends, heard through its broadcasts.
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Sent in every request's FILENAME extra; savedFile resolves it in the app's private files
     * directory through getFileStreamPath.
     */
    private static final String FILE = "Audio537662_playlist.json";
    /**
     * Requests use PREFIX plus "action." and replies use PREFIX plus "broadcast.", so the receiver
     * filter and action() both build on this one constant.
     */
    private static final String PREFIX = "com.dalrovik.harmonize.Audio537662.PlaylistManager.";
    /**
     * Extra keys use their own prefix, which lacks the Audio537662 segment that the action prefix
     * has.
     */
    private static final String EXTRA = "com.dalrovik.harmonize.PlaylistManager.extra.";

    private Audio537662_PlaylistManager manager;
    /**
     * Filled by the receiver registered in setUp; handle clears it before each request so only
     * that request's replies are returned.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    // Each status the manager stores, with isLoading / isSaving / isExpanding read at that moment.
    private final List<String> statuses = new ArrayList<>();
    private SharedPreferences.OnSharedPreferenceChangeListener statusListener;      // held: prefs keep it weakly

    @Before
    public void setUp() throws Exception {
        // A fresh broadcast manager: activities other test classes left started must not hear these broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The service is only created, never started, so no worker thread runs; the tests call
        // onHandleIntent themselves on the test thread.
        manager = Robolectric.buildService(Audio537662_PlaylistManager.class).create().get();
        // The static playlist survives between tests, so it is cleared here; otherwise a playlist
        // left by an earlier test would be seen by the next one.
        Audio537662_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent filter rejects any intent that carries a category the filter lacks, so adding
        // the default category lets broadcasts sent with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Runs on every write to the manager's preferences, so an entry such as "SAVING saving"
        // means status SAVING was stored while isSaving was still true.
        statusListener = (preferences, key) -> statuses.add(Audio537662_PlaylistManager.readStatus(manager)
                + (Audio537662_PlaylistManager.isLoading(manager) ? " loading" : "")
                + (Audio537662_PlaylistManager.isSaving(manager) ? " saving" : "")
                + (Audio537662_PlaylistManager.isExpanding(manager) ? " expanding" : ""));
        // The name must be the manager's own preferences file, or the listener would never see its
        // status writes.
        manager.getSharedPreferences("com.dalrovik.harmonize.Audio537662.PlaylistManager", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(statusListener);
    }

    private static Intent request(String action) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    // The screen's loadPlaylist: a 24-hour maximum age.
    private static Intent load() {
        // 86400000 ms is 24 × 60 × 60 × 1000; the stale-file test moves the saved timestamp back
        // 25 hours, which is past this limit.
        return request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    // Handles one request as the worker thread would and returns the broadcasts it sent.
    private List<Intent> handle(Intent intent) {
        broadcasts.clear();
        statuses.clear();
        // Runs the request synchronously on the test thread, the way the service's worker would.
        manager.onHandleIntent(intent);
        // Local broadcasts are queued to the main looper rather than delivered at once, so the
        // looper has to be idled before broadcasts holds this request's replies.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, because the next handle call clears the shared list.
        return new ArrayList<>(broadcasts);
    }

    private static String action(Intent broadcast) {
        // For example, PREFIX + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
        return broadcast.getAction().substring((PREFIX + "broadcast.").length());
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Builds two tracks, an asset and an http URL with a null description, and then sets values
     * that are not defaults, so a save and load round trip has to carry all of them.
     */
    private Playlist sample() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager);
        builder.name = "Audio537662/playlist_978813_850642_537662";
        builder.source = Playlist.PlaylistBuilder.PlaylistSource.RESOURCES;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.setTracks(new String[] { "track1.wav", "http://localhost:8000/live" }, new String[] { "Morning Tone", "Radio" },
                new String[] { "Tone", null }, new String[] { "asset", "live" });
        Playlist playlist = builder.build();
        // Title, current index, artist and year are set after build, so the saved file must record
        // them from the playlist itself and not only from the builder.
        playlist.title = "Tones";
        playlist.setCurrentIndex(1);
        playlist.items.get(0).artist = "Band";
        playlist.items.get(0).year = "2001";
        return playlist;
    }

    private File savedFile() {
        return manager.getFileStreamPath(FILE);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() {
        Playlist saved = sample();
        Audio537662_PlaylistManager.setCurrentPlaylist(saved);
        List<Intent> sent = handle(request("SAVE"));
        assertEquals("PLAYLIST_SAVED", action(sent.get(0)));
        // SAVING is stored while the saving flag is up and SAVED after it drops; a change in that
        // order changes this string.
        assertEquals("[SAVING saving, SAVED]", statuses.toString());

        // Cleared so the playlist checked below can only have come from the file.
        Audio537662_PlaylistManager.setCurrentPlaylist(null);
        sent = handle(load());
        assertEquals("PLAYLIST_LOADED", action(sent.get(0)));
        // The loaded broadcast names the playlist through its PLAYLIST_ID extra, which must equal
        // the saved id.
        assertEquals(saved.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("[LOADING loading, FRESH]", statuses.toString());
        Playlist loaded = Audio537662_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        // Comparing the items alone would miss the playlist-level fields and each item's artist,
        // year and live-stream flag, so describe compares those too.
        assertEquals(describe(saved), describe(loaded));
    }

    private static String describe(Playlist p) {
        // Joins every compared field with "|" so a single assertEquals shows which part differs.
        StringBuilder text = new StringBuilder(p.id + "|" + p.name + "|" + p.title + "|" + p.folder + "|" + p.source
                + "|" + p.type + "|" + p.shuffleMode + "|" + p.repeatMode + "|" + p.position + "|" + p.state + "|" + p.shuffleOrder);
        for (AudioItem item : p.items) {
            text.append("|").append(item.artist).append(" ").append(item.year).append(" ").append(item.streamInfo.isLiveStream());
        }
        return text.toString();
    }

    @Test
    public void expandFillsThePlaylistFromTheArraysAndSavesIt() {
        // A builder given only a name yields an empty playlist, which the expand request then
        // fills.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager);
        builder.name = "Audio537662/playlist_978813_850642_537662";
        Audio537662_PlaylistManager.setCurrentPlaylist(builder.build());
        // SAVE_AFTER_EXPANDING is why a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED; the
        // four array resources supply files, titles, descriptions and track types.
        Intent expand = request("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio537662_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio537662_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio537662_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio537662_track_types);
        List<Intent> sent = handle(expand);
        assertEquals("PLAYLIST_EXPANDED", action(sent.get(0)));
        assertEquals("PLAYLIST_SAVED", action(sent.get(1)));
        // EXPANDING is stored with all three flags up; EXPANDED follows, and then the save writes
        // its own SAVING and SAVED.
        assertEquals("[EXPANDING loading saving expanding, EXPANDED, SAVING saving, SAVED]", statuses.toString());
        Playlist expanded = Audio537662_PlaylistManager.getCurrentPlaylist();
        assertEquals("Harmonize Radio", expanded.getItem(3).title);
        // The arrays yield four items: item 0 is an asset, item 2 is cacheable and item 3 is a
        // live stream titled "Harmonize Radio".
        assertTrue(expanded.size() == 4 && expanded.getItem(0).isAsset() && expanded.getItem(2).isCacheable() && expanded.getItem(3).streamInfo.isLiveStream());
        // A non-empty file shows that the save after expanding reached the disk.
        assertTrue(savedFile().length() > 0);
    }

    @Test
    public void loadReportsStaleMissingAndBrokenFiles() throws Exception {
        Audio537662_PlaylistManager.setCurrentPlaylist(sample());
        handle(request("SAVE"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        // 25 × 60 × 60 × 1000 = 90,000,000 ms in the past, which exceeds the 86,400,000 ms maximum
        // age that load() sends.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        write(json.toString());
        assertNotLoaded("STALE");
        // createLoadIntent turns the age check off.
        assertEquals("PLAYLIST_LOADED", action(handle(Audio537662_PlaylistManager.createLoadIntent(manager, FILE)).get(0)));

        // Truncated JSON that cannot be parsed.
        write("{\"timestamp\": 1, \"items\": [");
        assertNotLoaded("ERROR_LOADING");
        // Well-formed JSON with a fresh timestamp but no items also counts as a load error.
        write("{\"timestamp\": " + System.currentTimeMillis() + "}");
        assertNotLoaded("ERROR_LOADING");

        // Once the file is gone, hasSavedPlaylist is false and a load reports NOT_FOUND instead of
        // an error.
        assertTrue(savedFile().delete());
        assertFalse(Playlist.hasSavedPlaylist(manager));
        assertNotLoaded("NOT_FOUND");
    }

    private void write(String text) throws Exception {
        try (FileOutputStream output = new FileOutputStream(savedFile())) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Checks that the broadcast's STATUS extra and the status stored in preferences agree.
     */
    private void assertNotLoaded(String expectedStatus) {
        Intent sent = handle(load()).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", action(sent));
        assertEquals(expectedStatus, status(sent));
        assertEquals(expectedStatus, Audio537662_PlaylistManager.readStatus(manager).name());
    }

    @Test
    public void cancelMakesLaterRequestsReportCancelled() throws Exception {
        Audio537662_PlaylistManager.setCurrentPlaylist(sample());
        handle(request("SAVE"));
        // CANCEL goes through onStartCommand, and the requests handled afterwards already see it,
        // unlike the other requests, which the test hands straight to onHandleIntent.
        manager.onStartCommand(request("CANCEL"), 0, 1);

        Intent sent = handle(load()).get(0);
        // After a cancel, a load replies with an ERROR broadcast carrying CANCELLED_LOADING, not
        // PLAYLIST_NOT_LOADED.
        assertEquals("ERROR", action(sent));
        assertEquals("CANCELLED_LOADING", status(sent));
        List<Intent> expandSent = handle(request("EXPAND"));
        // An EXPAND after a cancel sends exactly one broadcast and leaves CANCELLED_EXPANDING as
        // the stored status.
        assertEquals(1, expandSent.size());
        assertEquals("CANCELLED_EXPANDING", status(expandSent.get(0)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio537662_PlaylistManager.readStatus(manager));

        // What CANCEL does to a running load and expand: they stop with nothing made.
        Playlist.Storage storage = new Playlist.Storage();
        // Storage marked CANCELLED before read gives a playlist with no items.
        storage.state = Playlist.Storage.State.CANCELLED;
        storage.read(manager, FILE);
        assertEquals(0, new Playlist(storage, manager, (byte) 0).size());
        Playlist.Builder builder = new Playlist.Builder("id", "name");
        builder.cancel();
        // A cancelled builder still accepts tracks, but its build returns null.
        assertNull(builder.addTracks(new String[] { "a" }, null, null, null).build());
    }

    // Runs the playlist manager requests the screen started; returns the broadcasts they sent.
    private List<String> runScreenRequests() {
        List<String> sent = new ArrayList<>();
        Intent intent;
        // Takes started services in order until none are left; those of other services are dropped
        // without being run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Audio537662_PlaylistManager.class.getName())) {
                for (Intent broadcast : handle(intent)) {
                    sent.add(action(broadcast));
                }
            }
        }
        return sent;
    }

    @Test
    public void screenLoadsTheSavedPlaylistRefreshesItAndSavesItWhenStopped() {
        Audio537662_PlaylistManager.setCurrentPlaylist(sample());
        handle(request("SAVE"));
        // setup creates, starts and resumes the screen; the requests it makes show up as started
        // services for runScreenRequests.
        ActivityController<Audio537662> screen = Robolectric.buildActivity(Audio537662.class).setup();
        // On start, the screen loads the saved playlist and then saves it again.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", runScreenRequests().toString());
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // The two tracks from sample.
        assertEquals(2, list.getAdapter().getItemCount());

        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refreshing starts an expand and expands the refresh action view until its broadcasts
        // arrive.
        screen.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", runScreenRequests().toString());
        assertFalse(refresh.isActionViewExpanded());
        // After the refresh, the list shows the four tracks from the resource arrays.
        assertEquals(4, list.getAdapter().getItemCount());

        // The file is deleted first, so the reload of the new screen can only find the playlist
        // that stopping the screen saved.
        assertTrue(savedFile().delete());
        screen.pause().stop();
        assertEquals("[PLAYLIST_SAVED]", runScreenRequests().toString());
        screen = Robolectric.buildActivity(Audio537662.class).setup();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", runScreenRequests().toString());
        // Four items show that the saved playlist was the expanded one.
        assertEquals(4, Audio537662_PlaylistManager.getCurrentPlaylist().size());
        screen.pause().stop().destroy();
    }
}
