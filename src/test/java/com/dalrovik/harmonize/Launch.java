/*
 * Nothing is asserted: each step's result goes to standard output, and a missing dialog prints a
 * hint instead of failing. A Host collects the screen's bound services and hands them every
 * started intent, so each host.run() moves the screen and its services forward together, while
 * idleFor advances the main looper's clock to simulate play time. Native graphics mode and the
 * 360×720 dp qualifiers give the window a real size, which the final bitmap copies.
 */
package com.dalrovik.harmonize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start example (README): opens the launcher screen under Robolectric, prints what it shows,
 * plays the first track, shows the live stream's info and saves the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Launch {

    @Test
    public void launch() throws Exception {
        // The host's part: the device's player knows each track's length (one minute here).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        // setup() takes the activity through create, start and resume, so its binds are made
        // before Host reads its service fields.
        Audio537662 activity = Robolectric.buildActivity(Audio537662.class).setup().get();
        Host host = new Host().bound(activity);
        host.run();
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        printScreen(activity);

        // Tap the first row, then let the player run for five seconds.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildAt(0) is the first laid-out row, which is adapter position 0 while the list is
        // unscrolled.
        list.getChildAt(0).performClick();
        host.run();
        // The clock moves 5 s, then run() hands over any intents that time produced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.run();
        printScreen(activity);

        // The live stream's info: its server's status page, read from the stream stand-in.
        RoboMenuItem trackInfo = new RoboMenuItem(3);
        // Built directly instead of taken from a menu; only its id, 3, and its group, 6, are set.
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        // Polls at most 50 times, 100 ms apart (about 5 s of wall time), running the host between
        // tries so dialog 2 can appear.
        for (int i = 0; i < 50 && shadowOf(activity).getDialogById(2) == null; i++) {
            Thread.sleep(100);
            host.run();
        }
        Dialog info = shadowOf(activity).getDialogById(2);
        System.out.println(info != null ? "Track info:\n" + text(info.getWindow().getDecorView(), R.id.title_text)
                + "\n" + text(info.getWindow().getDecorView(), R.id.shoutcast_text) : "No track info: is the stream stand-in running?");

        View root = activity.getWindow().getDecorView();
        // Takes the decor view's laid-out size, which the window qualifiers set.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void printScreen(Audio537662 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only laid-out rows are children, so the numbering, from 1, covers the visible rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + (i + 1) + ". " + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  [" + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total) + "]");
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
