/*
 * Tests that long-press rows of the screen's track list and pick the menu group that sets the
 * track as the ringtone (group 1), notification (2) or alarm (3) sound, then check the resulting
 * media store entry, its file and the default sound URI. Setting needs both Write Settings,
 * reached through a rationale dialog and the settings screen with request code 50, and storage
 * permission, requested with a code that matches the group in the cases tested. Once both are
 * held, the screen starts SetRingtoneService, which the tests run by hand; its RINGTONE_SET and
 * ERROR broadcasts are recorded in results. Further cases cover refusals, a live stream, unmounted
 * storage, a device without a phone, and a URL track served from the audio cache.
 */
package com.dalrovik.harmonize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Asset folder that holds the tracks' files; asset() reads expected bytes from it.
     */
    private static final String FOLDER = "Audio537662/playlist_978813_850642_537662";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private Audio537662 activity;

    @Before
    public void setUp() {
        // As on a device, the public folders are in the external storage root.
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts with Write Settings refused, so each test grants what it needs.
        setCanWrite(false);
        activity = Robolectric.buildActivity(Audio537662.class).setup().get();
        idle();
        // runService asserts that the next started service is SetRingtoneService, so the services
        // the screen started while loading have to be drained here first.
        while (shadowOf(app).getNextStartedService() != null) {
            // Only the services started by the steps below are looked at.
        }
        IntentFilter filter = new IntentFilter("com.dalrovik.harmonize.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dalrovik.harmonize.SetRingtoneService.ERROR");
        // Needed so that broadcasts sent with the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, leaving "RINGTONE_SET" or "ERROR".
                results.add(intent.getAction().replace("com.dalrovik.harmonize.SetRingtoneService.", ""));
            }
        }, filter);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Settings.System.canWrite follows the app op that the Write Settings screen switches.
    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED is the refused state; MODE_ALLOWED is what the Write Settings switch
        // grants.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantAll() {
        setCanWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // Long-presses a row; the item of the given group, or null when the menu lacks it.
    private MenuItem find(int position, int group) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // the row is scrolled into view and the layout is run first.
        list.scrollToPosition(position);
        idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's context menu directly, as a long press would.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Each item's id is the row position, which the screen's handler uses to find the
                // track.
                assertEquals(position, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        }
        // Returns null when the menu lacks the group; callers use this to check that an item is
        // absent.
        return null;
    }

    private void contextItem(int position, int group) {
        activity.onContextItemSelected(find(position, group));
        idle();
    }

    // Runs the SetRingtoneService that the screen started.
    private void runService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // Handles the started intent synchronously; the idle that follows delivers the service's
        // broadcasts to results.
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        idle();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(FOLDER + "/" + name)) {
            return in.readAllBytes();
        }
    }

    // The default sound of the type is a media store entry of that name in the type's public
    // folder, holding the track's bytes. Returns its URI.
    private Uri assertDefault(int type, String folder, String name, byte[] bytes) throws Exception {
        // Reads the type's default URI and queries the file path and display name stored for it.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            // The copy must sit directly in the public folder for that type.
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
            assertEquals(name, cursor.getString(1));
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        }
        return uri;
    }

    @Test
    public void eachItemCopiesTheAssetToItsFolderAndMakesItTheDefault() throws Exception {
        grantAll();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        Uri ringtone = null;
        // Groups 1 to 3 index the arrays at group - 1: ringtone, notification, alarm.
        for (int group = 1; group <= 3; group++) {
            contextItem(0, group);
            runService();
            Uri uri = assertDefault(types[group - 1], folders[group - 1], "track1.wav", asset("track1.wav"));
            // Keeps the first URI, the ringtone's, for the repeat below.
            ringtone = (ringtone == null) ? uri : ringtone;
        }
        // Set again, the ringtone's copy is rewritten in place rather than added a second time.
        contextItem(0, 1);
        runService();
        assertEquals(ringtone, assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav", asset("track1.wav")));
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Four sets, but only three entries: one per type, with the repeated ringtone reusing
            // its entry.
            assertEquals(3, cursor.getCount());
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void aUrlTrackIsCopiedFromTheCacheOnceDownloaded() throws Exception {
        grantAll();
        // The track on row 2; its last path segment, track3.wav, becomes the display name.
        String url = "http://localhost:8000/files/track3.wav";
        contextItem(2, 3);
        runService();
        // Without a cached copy the service broadcasts ERROR and no alarm default is set.
        assertEquals(List.of("ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // Marks the URL as cached and writes track2.wav's bytes to its cache path; the differing
        // bytes prove the copy came from the cache and not from an asset.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setFileName(url, cacheMap.makeFileName(url));
        cacheMap.setCached(url, true);
        File cached = new File(cacheMap.getFilePath(url));
        cached.getParentFile().mkdirs();
        byte[] bytes = asset("track2.wav");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(bytes);
        }
        // Registered under the name the service looks up, and reset to null in finally so the
        // static entry does not outlast this test.
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        try {
            contextItem(2, 3);
            runService();
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track3.wav", bytes);
        assertEquals(List.of("ERROR", "RINGTONE_SET"), results);
    }

    @Test
    public void withoutWriteSettingsTheRationaleLeadsToSettingsAndThenToTheStorageStep() throws Exception {
        // Without Write Settings, picking the notification item shows the rationale instead of
        // starting anything.
        contextItem(1, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                     ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The settings intent names this app's package in its data URI.
        assertEquals("package:com.dalrovik.harmonize", settings.intent.getDataString());

        // The op is granted before the result arrives, because the screen checks canWrite when it
        // gets the result.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // No service yet, because storage permission is still missing.
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand, after which the screen starts the service.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        runService();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track2.wav", asset("track2.wav"));
    }

    // A later grant of Write Settings must not replay a request that was dropped.
    private void assertNothingPending() {
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        setCanWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        // assertSame shows that no new permission request was made after the grant, and no service
        // was started either.
        assertSame(before, shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(app).peekNextStartedService());
        setCanWrite(false);
    }

    @Test
    public void refusalsDropThePendingRequest() {
        contextItem(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNothingPending();

        contextItem(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the rationale but cancelling the settings screen leads to no storage request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNothingPending();

        // With Write Settings held, the alarm item goes straight to the storage request with code
        // 3, which is then denied.
        setCanWrite(true);
        contextItem(0, 3);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            new int[]{PackageManager.PERMISSION_DENIED});
        assertNothingPending();
    }

    @Test
    public void liveStreamAndMissingStorageAreRefusedAndNoPhoneHasNoRingtoneItem() {
        grantAll();
        // Row 3 is a live stream; the toast names the sound type and no service starts.
        contextItem(3, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                     ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        // With storage unmounted, the toast names the alarm sound and nothing starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                     ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        assertNotNull(find(0, 1));
        // Without a phone the ringtone group disappears from the menu, while the notification
        // group stays.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(find(0, 1));
        assertNotNull(find(0, 2));
    }
}
