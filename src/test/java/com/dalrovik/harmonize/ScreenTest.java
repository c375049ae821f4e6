/*
 * Runs the Audio537662 activity under Robolectric and checks the first screen, the shuffle and
 * repeat modes, the go-to-current-track option, sharing a track and rebuilding after rotation. The
 * helpers build a resumed activity and drain the main looper so that posted work has run before
 * any assertion. Other helpers read a view's text, click a view or send a toolbar menu item to the
 * activity. The shuffle and repeat tests open a second activity and expect the mode chosen in the
 * first one to show there too.
 */
package com.dalrovik.harmonize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static Audio537662 open() {
        // setup() takes the activity through create, start and resume, and idle() then runs
        // whatever those steps posted to the main thread.
        Audio537662 activity = Robolectric.buildActivity(Audio537662.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Audio537662 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Audio537662 activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static boolean selectOption(Audio537662 activity, int id) {
        // The item comes from the toolbar's own menu, so it is the one the activity inflated; the
        // return value says whether the activity handled it.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return activity.onOptionsItemSelected(menu.findItem(id));
    }

    @Test
    public void opensWithTitleTracksControlsAndNoTrack() {
        Audio537662 activity = open();

        assertEquals("Harmonize Player", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The playlist has four rows, and the first row's view shows the first title.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Morning Tone", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        // The fourth entry is read from the adapter's playlist data rather than from a row view.
        assertEquals("Harmonize Radio", ((PlaylistAdapter) list.getAdapter()).playlist.getItem(3).title);
        // With no track chosen, the player shows "No track" and 0:00, with play visible and pause
        // gone.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleTogglesByButtonAndMenuAndIsKeptAcrossStarts() {
        Audio537662 activity = open();

        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The check marks are only refreshed when onPrepareOptionsMenu runs, so it is called by
        // hand before each menu check.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // The new instance fills in the first activity's menu object; a checked "on" item means
        // the mode was read back from saved state, not from the old instance.
        Audio537662 restarted = open();
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        selectOption(restarted, R.id.shuffle_mode_off);
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // From off, the first click turns shuffle on and the second turns it off again, so the
        // latest toast is the "off" one.
        click(restarted, R.id.indicator_shuffle);
        click(restarted, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesByButtonAndMenuAndIsKeptAcrossStarts() {
        Audio537662 activity = open();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        // Each click moves repeat one step: off to single to all, and from all a further click
        // returns to off.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        Audio537662 restarted = open();
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        click(restarted, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu can also set a repeat mode directly, and the activity reports the item as
        // handled.
        assertTrue(selectOption(restarted, R.id.repeat_mode_single));
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio537662 activity = open();

        assertTrue(selectOption(activity, R.id.goto_current_track));

        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesTheTrackWithItsLink() {
        Audio537662 activity = open();
        // A context item with id 3 and group 4 should share playlist entry 3, "Harmonize Radio",
        // together with its live link.
        RoboMenuItem share = new RoboMenuItem(3);
        share.setGroupId(4);

        assertTrue(activity.onContextItemSelected(share));

        // The activity sends the share intent itself, so the next started activity is that intent.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Harmonize Radio http://localhost:8000/live", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void survivesRotation() {
        // The controller is kept so that the same activity can be rebuilt in place.
        ActivityController<Audio537662> controller = Robolectric.buildActivity(Audio537662.class).setup();
        Audio537662 before = controller.get();
        Configuration landscape = new Configuration(before.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        // The configuration change followed by recreate() stands in for a rotation; after it the
        // playlist must be rebuilt and still show no track.
        controller.configurationChange(landscape);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        Audio537662 after = controller.get();
        assertNotSame(before, after);
        assertEquals(4, ((RecyclerView) after.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("No track", text(after, R.id.track_title));
    }
}
