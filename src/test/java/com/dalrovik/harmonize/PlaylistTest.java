/*
 * Tests that build three-track playlists, step them with next for a reason or with previous, and
 * compare the indexes visited in sequential and shuffle order under each repeat mode.
 */
package com.dalrovik.harmonize;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The play order rules of Playlist.next and previous.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
    private static final Playlist.AdvanceReason COMPLETED = Playlist.AdvanceReason.COMPLETED;
    /**
     * null is only a marker: walk calls previous() for it instead of next.
     */
    private static final Playlist.AdvanceReason PREVIOUS = null;

    private static Playlist threeTracks(Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "list";
        builder.shuffleMode = shuffleMode;
        // Descriptions and track types are null; only files and titles are given.
        builder.setTracks(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" }, null, null);
        return builder.build();
    }

    // The current index after each step (next for a reason, previous for PREVIOUS), -1 where
    // nothing followed.
    private static List<Integer> walk(Playlist playlist, Playlist.AdvanceReason... steps) {
        List<Integer> indexes = new ArrayList<>();
        for (Playlist.AdvanceReason step : steps) {
            boolean moved = step == PREVIOUS ? playlist.previous() : playlist.next(step);
            // A step that returns false is recorded as -1 whatever the current index is.
            indexes.add(moved ? playlist.getCurrentIndex() : -1);
        }
        return indexes;
    }

    private static List<Integer> sorted(List<Integer> order) {
        // Sorting a copy lets a random shuffle order be checked as a permutation of 0, 1, 2
        // without changing the playlist.
        List<Integer> copy = new ArrayList<>(order);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void sequentialOrderFollowsTheRepeatMode() {
        Playlist playlist = threeTracks(Playlist.ShuffleMode.SEQUENTIAL);
        // Repeat off: nothing follows the last completed track (it stays current); moving by hand wraps.
        assertEquals(Arrays.asList(0, 1, 2, -1, 0, 2), walk(playlist, COMPLETED, COMPLETED, COMPLETED, COMPLETED, MANUAL, PREVIOUS));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, completing track 2 wraps to 0.
        assertEquals(Arrays.asList(0), walk(playlist, COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a completed track replays (0, then 0 again), while a manual step still
        // moves on to 1.
        assertEquals(Arrays.asList(0, 0, 1), walk(playlist, COMPLETED, COMPLETED, MANUAL));
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = threeTracks(Playlist.ShuffleMode.SHUFFLE);
        assertEquals(Arrays.asList(0, 1, 2), sorted(playlist.shuffleOrder));
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // Follows the order 2, 0, 1; the fourth completion fails with 1 current, and previous
        // steps back through the order to 0 and 2, then wraps to the last entry, 1.
        assertEquals(Arrays.asList(2, 0, 1, -1, 0, 2, 1), walk(playlist, COMPLETED, COMPLETED, COMPLETED, COMPLETED, PREVIOUS, PREVIOUS, PREVIOUS));

        // An order that no longer fits the tracks is made anew.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0, 0));
        walk(playlist, MANUAL);
        assertEquals(Arrays.asList(0, 1, 2), sorted(playlist.shuffleOrder));
    }
}
