/*
 * Tests the context menu's track-info action: a task reads the track's tags while a progress
 * dialog shows, and then an info dialog or an error toast appears. AsyncTask work goes to a paused
 * executor, so each test decides when the background part runs (runAll) and then drains the main
 * looper to deliver the result. Tags are fed to Robolectric's metadata retriever for each data
 * source, and assets are matched through a descriptor transform that names a descriptor by its
 * start offset. The live-stream test runs a StreamServer on port 8000 and keeps one listener
 * connected. Parsing of the server's status line is also tested directly.
 */
package com.dalrovik.harmonize;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.widget.TextView;

import com.dalrovik.harmonize.stream.StreamServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String URL_TRACK = "http://localhost:8000/files/track3.wav";
    private static final String ERROR = "Could not get the track info";

    /**
     * Tasks submitted here wait until runAll(), which lets a test look at the progress dialog or
     * cancel before the work runs.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Set by open() and used by the helpers to reach the current activity and to recreate it.
     */
    private ActivityController<Audio537662> controller;

    @Before
    public void setUp() {
        // Sends every AsyncTask to the paused executor instead of Robolectric's default.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The descriptor of an opened asset is named by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    private Audio537662 open() {
        controller = Robolectric.buildActivity(Audio537662.class).setup();
        idle();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Drops any task a test left queued, and clears the descriptor transform so it does not
        // carry over into other tests.
        executor.shutdownNow();
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The context menu's "track info" for a row: the progress dialog while its task runs
    private Dialog select(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        idle();
        // The task is still queued at this point, so the progress dialog (id 3) must be open and
        // showing.
        Dialog progress = shadowOf(controller.get()).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    // The task run to its answer: the progress dialog is gone, the info dialog (or null) is returned.
    // (Robolectric's removeDialog drops a dialog without dismissing it, so it is checked by id.)
    private Dialog trackInfo(int position) {
        select(position);
        // runAll() runs the background work on the test thread, and idle() then delivers its
        // result on the main looper.
        executor.runAll();
        idle();
        assertNull(shadowOf(controller.get()).getDialogById(3));
        return shadowOf(controller.get()).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void tags(DataSource source, String title, String artist, String album, String date, String track) {
        // These five keys are returned for this source when the app's retriever reads its tags.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, date);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_CD_TRACK_NUMBER, track);
    }

    private DataSource asset(String name) throws Exception {
        // The start offset gives the same "asset@offset" name the transform gives the descriptor
        // the app opens, so both refer to one data source.
        try (AssetFileDescriptor fd = controller.get().getAssets().openFd("Audio537662/playlist_978813_850642_537662/" + name)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    private static void assertInfo(Dialog dialog, String title, String artist, String album, String year, String description) {
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(artist, text(dialog, R.id.artist_text));
        assertEquals(album, text(dialog, R.id.album_text));
        assertEquals(year, text(dialog, R.id.year_text));
        assertEquals(description, text(dialog, R.id.description_text));
    }

    @Test
    public void assetTrackShowsItsTagsAndSurvivesRotation() throws Exception {
        open();
        // Date 2001 and track 3 are joined into the year field as "2001; 3"; with an empty date,
        // as in the URL test, only "7" remains.
        tags(asset("track1.wav"), "Dawn", "The Tones", "Daybreak", "2001", "3");

        // Row 0 is the bundled asset track1.wav, and its description comes from the playlist, not
        // from the tags.
        assertInfo(trackInfo(0), "Dawn", "The Tones", "Daybreak", "2001; 3", "A short tone to start the day.");

        controller.recreate();
        idle();
        Audio537662 rotated = controller.get();
        // The rebuilt activity remembers that the info dialog was open.
        assertTrue(rotated.showingTrackInfo);
        // Android reopens the managed dialog after recreation (Activity.restoreManagedDialogs);
        // Robolectric keeps dialogs outside that list, so it is reopened here as Android would.
        rotated.showDialog(2);
        assertInfo(ShadowDialog.getLatestDialog(), "Dawn", "The Tones", "Daybreak", "2001; 3", "A short tone to start the day.");
    }

    @Test
    public void urlTrackShowsItsTags() {
        open();
        // Row 2 is the downloadable track, so its tags are keyed by the URL.
        tags(DataSource.toDataSource(URL_TRACK), "Download", "Host", "Files", "", "7");

        assertInfo(trackInfo(2), "Download", "Host", "Files", "7", "A tone to download and keep.");
    }

    @Test
    public void unreadableTagsGiveTheErrorToast() {
        open();
        // Reading this source throws, so no info dialog opens and the error toast appears.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL_TRACK), new IllegalArgumentException("unreadable"));

        assertNull(trackInfo(2));
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsTheServersStatusNow() throws Exception {
        // The listener connects before the activity opens, so the status page counts exactly one
        // listener.
        StreamServer server = StreamServer.start(8000, new File("stubs/stream/files"));
        try (InputStream listener = new URL("http://localhost:8000/live").openStream()) {
            open();
            // serveLive counts the listener before sending any bytes, so a completed read means
            // the count is already 1.
            listener.read(new byte[64]);
            server.setSongTitle("Tones, Vol. 2, Side A");

            // Row 3 is the live stream, whose info comes from the server's status page.
            Dialog dialog = trackInfo(3);

            // The title is the station name, then a blank line, then the song; the status lines
            // are joined with the platform line separator.
            String nl = System.getProperty("line.separator");
            assertEquals("Harmonize Radio" + nl + nl + "Tones, Vol. 2, Side A", text(dialog, R.id.title_text));
            // Bitrate 128 is SAMPLE_RATE 8000 × 16 / 1000; max 32 is the server's MAX_LISTENERS.
            assertEquals(String.join(nl, "Online", "Listeners: 1 (1 unique)", "Peak listeners: 1", "Max listeners: 32",
                    "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
            assertEquals("The live stream.", text(dialog, R.id.description_text));
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void serverDownGivesTheErrorToast() {
        // Nothing listens on port 8000 here, so the status fetch fails and gives the error toast.
        open();
        assertNull(trackInfo(3));
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        Audio537662 activity = open();
        tags(asset("track1.wav"), "Dawn", "The Tones", "Daybreak", "2001", "3");
        Dialog progress = select(0);
        // The task is captured first because the activity clears pendingTask once it is cancelled.
        InfoLoadTask<?, ?> task = activity.pendingTask;

        // Cancelling the dialog cancels the task; when the queued work then runs, it must open no
        // info dialog and show no toast.
        progress.cancel();
        executor.runAll();
        idle();

        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void statusPageParsing() {
        // Fields are current, status, peak, max, unique, bitrate, then the song, which keeps every
        // comma after the sixth field.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>2,1,5,32,3,128,Artist - Song, Part 1, Live</body></html>");
        assertEquals(2, info.currentListeners);
        assertEquals(5, info.peakListeners);
        assertEquals(3, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 1, Live", info.getCurrentSong());

        // Six fields give an empty song; fewer fields, a non-numeric count or no fields at all
        // give null.
        assertEquals("", ShoutcastInfo.parse("<html><body>0,0,0,32,0,64</body></html>").getCurrentSong());
        assertNull(ShoutcastInfo.parse("<html><body>0,1,0,32</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>0,1,x,32,0,128,Song</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
    }
}
