/*
 * Checks playback through Audio537662 and its AudioService: tapping rows, the play, pause, next
 * and previous controls, the seek bar, repeat and shuffle at a track's end, sharing, auto-play, a
 * read error and a PLAY for a playlist the service does not hold. Each test opens the screen, lets
 * a Host take over its bound services and then alternates user actions with host.run(), which
 * delivers started intents and idles the main looper. Every track reports a 60 s length, so
 * play(n) moves playback by advancing the looper's clock n seconds, and 61 s carries a track past
 * its end.
 */
package com.dalrovik.harmonize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * A new Host for each test, since JUnit makes a fresh test instance per method; it keeps the
     * services it creates during that test.
     */
    private final Host host = new Host();
    private Application app;
    private Audio537662 activity;

    @Before
    public void setUp() {
        // The host's part: every track lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
    }

    private void open(Intent intent) {
        // The intent reaches the activity at create; null gives a plain launch.
        activity = Robolectric.buildActivity(Audio537662.class, intent).setup().get();
        host.bound(activity).run();
    }

    private AudioService service() {
        // The AudioService that bound() registered, or a new one Host creates if the screen had
        // none.
        return host.service(AudioService.class.getName());
    }

    private void run() {
        host.run();
    }

    /**
     * Runs intents before and after moving the clock, so a play request starts first and whatever
     * the elapsed time caused is delivered afterwards.
     */
    private void play(long seconds) {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling, then idling, lays the row out so its view holder exists even when it was off
        // screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void near(int expected, int actual) {
        // Allows less than 100 ms either way: expected 3000 passes for 3050 but not for 3100.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 100);
    }

    private Playlist playlist() {
        // The screen adapter's playlist, which can differ from the service's, as one test checks.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private void option(int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(id));
        run();
    }

    // Long-presses a row and picks the item of the given group; false when the menu lacks it.
    private boolean contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Uses the row view's own createContextMenu, the call a long press makes.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                run();
                return true;
            }
        }
        return false;
    }

    private boolean showsPause() {
        return activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    @Test
    public void tappingARowPlaysItAndTheClockMoves() {
        open(null);
        row(1).performClick();
        play(5);

        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(showsPause());
        int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        // The bar and the label follow the player once a second.
        assertTrue(progress + " after 5 s", progress > 4000 && progress < 5100);
        assertEquals(TimeFormat.format(progress), text(R.id.time_current));
        // The total comes from the 60000 ms length set in setUp.
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void playButtonPauseResumeAndStopByMenus() {
        open(null);
        click(R.id.play);
        play(3);
        assertEquals("Morning Tone", text(R.id.track_title));

        // Paused for 10 s of clock time, the position stays near 3000, where the pause happened.
        click(R.id.pause);
        play(10);
        assertFalse(showsPause());
        assertTrue(service().isPaused());
        near(3000, service().getCurrentPosition());

        click(R.id.play);
        play(2);
        assertTrue(showsPause());
        // Resumed from about 3000 ms, 2 s more gives about 5000.
        near(5000, service().getCurrentPosition());

        option(R.id.stop);
        assertTrue(service().isStopped());
        assertFalse(showsPause());
        assertEquals("0:00", text(R.id.time_current));

        // The context menu offers play for every track, pause and stop for the current one only.
        assertTrue(contextItem(0, 14));
        assertEquals("Morning Tone", text(R.id.track_title));
        // Row 1 is not the current track, so its menu lacks group 16.
        assertFalse(contextItem(1, 16));
        assertTrue(contextItem(0, 16));
        assertTrue(service().isPaused());
        assertTrue(contextItem(0, 17));
        assertTrue(service().isStopped());
    }

    @Test
    public void previousAndNextWithTheServiceOnThisPlaylist() {
        open(null);
        row(0).performClick();
        // next from row 0 moves to index 1, checked below.
        click(R.id.next);
        play(1);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(1, service().getPlaylist().getCurrentIndex());

        // Two presses of prev go from index 1 to 0, then to Harmonize Radio, the stream, which the
        // assertions expect.
        click(R.id.prev);
        click(R.id.prev);
        play(1);
        assertEquals("Harmonize Radio", text(R.id.track_title));
        assertTrue(service().isStreaming());
    }

    @Test
    public void previousAndNextWithoutTheServiceMoveOnlyTheRow() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Other";
        builder.setTracks(new String[] {"other.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"asset"});
        Playlist other = builder.build();
        open(null);
        // The service now holds a playlist other than the one on screen, so next and prev move
        // only the screen's current row.
        service().setPlaylist(other);

        click(R.id.next);
        click(R.id.next);
        assertEquals(1, playlist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, playlist().getCurrentIndex());
        assertSame(other, service().getPlaylist());
        assertTrue(service().isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(null);
        row(0).performClick();
        play(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

        // Called as a user drag to 30000 ms would call it, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        play(2);

        // 30000 ms plus 2 s of play gives about 32000, shown as 0:32.
        near(32000, service().getCurrentPosition());
        assertEquals("0:32", text(R.id.time_current));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        open(null);
        // Off: the next track plays, and the last one stops at its end.
        row(0).performClick();
        // 61 s carries the 60 s track 1 s past its end, so with repeat off row 0 gives way to
        // Evening Tone.
        play(61);
        assertEquals("Evening Tone", text(R.id.track_title));
        // Row 3 is last, so with repeat off it stops instead of wrapping.
        row(3).performClick();
        play(61);
        assertTrue(service().isStopped());
        assertFalse(showsPause());

        // One: the track starts over.
        click(R.id.indicator_repeat);
        // One click on the repeat indicator sets One, and the second click further down sets All.
        row(2).performClick();
        play(61);
        assertEquals("Download Tone", text(R.id.track_title));
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        // Restarted at 60 s, the extra second leaves the position near 1000.
        near(1000, service().getCurrentPosition());

        // All: the last track wraps to the first.
        click(R.id.indicator_repeat);
        row(3).performClick();
        play(61);
        assertEquals("Morning Tone", text(R.id.track_title));
    }

    @Test
    public void endOfTrackFollowsTheShuffleOrder() {
        open(null);
        click(R.id.indicator_shuffle);
        // Read after shuffle is switched on; the test expects the service to play this same order.
        int first = playlist().shuffleOrder.get(0);
        int second = playlist().shuffleOrder.get(1);
        row(first).performClick();
        play(61);

        // From the first shuffled track, the end of the track moves to the second entry of the
        // order.
        assertEquals(second, service().getPlaylist().getCurrentIndex());
        assertEquals(playlist().getItem(second).title, text(R.id.track_title));
    }

    @Test
    public void shareNamesThePlayingTrack() {
        open(null);
        row(1).performClick();
        play(1);
        option(R.id.share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Evening Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack 1 is expected to start Evening Tone, row 1.
        open(new Intent(app, Audio537662.class).putExtra("AutoPlayTrack", 1));
        play(1);

        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(showsPause());
    }

    @Test
    public void aTrackThatCannotBeReadShowsTheError() {
        // Any player given this URI fails with an IOException; it is the URI of row 2.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/files/track3.wav"), new IOException("no network"));
        open(null);
        row(2).performClick();
        play(1);

        assertEquals("Unable to play Download Tone", text(R.id.track_title));
        assertTrue(service().isStopped());
    }

    // A PLAY naming a playlist the service lacks (download and play) sends its load intent.
    private void playFromAnotherPlaylist(int track) {
        // Clearing the service's playlist makes the PLAY refer to one it lacks.
        service().setPlaylist(null);
        Intent load = Audio537662_PlaylistManager.createLoadIntent(app, "Audio537662_playlist.json");
        // The PLAY carries the track index, the screen playlist's id and a PendingIntent wrapping
        // the load intent.
        service().onStartCommand(new Intent(service().getPlayAction(), null, app, AudioService.class)
                .putExtra("com.dalrovik.harmonize.extra.TRACK_INDEX", track)
                .putExtra("com.dalrovik.harmonize.extra.PLAYLIST_ID", playlist().id)
                .putExtra("com.dalrovik.harmonize.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)), 0, 0);
        // Right after the PLAY the service still has no playlist; run() then delivers the load and
        // the playback it waits for.
        assertNull(service().getPlaylist());
        run();
    }

    @Test
    public void playForAPlaylistTheServiceLacksWaitsForItsLoad() {
        open(null);
        // No saved playlist: the screen expands it and hands it over.
        playFromAnotherPlaylist(1);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(service().isPlaying());

        // Saved by the expand: the manager loads it and tells the service.
        playFromAnotherPlaylist(3);
        // For the stream track the service's now playing text is its title.
        assertEquals("Harmonize Radio", service().getNowPlayingText());
        assertEquals(playlist().id, service().getPlaylist().id);
    }
}
