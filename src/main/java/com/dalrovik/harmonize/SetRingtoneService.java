package com.dalrovik.harmonize;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy
 * with the media store and makes it the default sound of that type. The outcome is sent as the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.dalrovik.harmonize.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dalrovik.harmonize.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.dalrovik.harmonize.SetRingtoneService.RINGTONE_TYPE", -1);

        boolean done = false;
        try {
            done = setSound(item, folder, type);
        } catch (IOException | SecurityException | IllegalArgumentException exception) {
            // SecurityException: Write Settings or storage access was withdrawn meanwhile;
            // IllegalArgumentException: the media store refused the entry (not an audio type).
            Log.e(TAG, "Could not set the sound of type " + type, exception);
        }

        Intent result = new Intent(done ? "com.dalrovik.harmonize.SetRingtoneService.RINGTONE_SET"
                                        : "com.dalrovik.harmonize.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // Copies the track to the folder of the type and makes it the default. False when the type is
    // unknown or the track has no local source (a live stream, or a URL that is not downloaded).
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = getSoundDirectory(type);
        if (item == null || item.uri == null || directory == null) {
            return false;
        }

        // The track's own file name is kept, so the system sound lists show it.
        String name = new File(item.uri).getName();
        InputStream input = null;
        if (item.isAsset()) {
            input = getAssets().open(folder + "/" + item.uri);
        }
        else if (item.isCacheable()) {
            // A URL track is copied from its downloaded file, keyed by the URL as the cache does.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cacheMap != null && cacheMap.isCached(item.uri)) {
                File cached = new File(cacheMap.getFilePath(item.uri));
                input = new FileInputStream(cached);
                name = Uri.parse(item.uri).getLastPathSegment();
                if (name == null || name.length() == 0) {
                    name = cached.getName();
                }
            }
        }
        else if (!item.streamInfo.isLiveStream()) {
            input = new FileInputStream(item.uri);
        }
        if (input == null) {
            return false;
        }

        Uri uri;
        try {
            uri = saveSound(input, directory, name, item.title, type);
        } finally {
            input.close();
        }
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    // Returns the public folder name of a RingtoneManager type, or null for any other type.
    private static String getSoundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    // Files the copy in the media store as a sound of the type, in the public folder, and writes
    // the track into it. Android 10 and later place it by relative path, older versions by full
    // path. A copy of the same name from before is rewritten rather than added again. Returns the
    // copy's content URI, or null when the media store refuses it.
    private Uri saveSound(InputStream input, String directory, String name, String title, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : name);
        int dot = name.lastIndexOf('.');
        String mimeType = (dot >= 0) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
        if (mimeType != null) {
            // Otherwise the media store goes by the name.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        String selection;
        String[] selectionArgs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            selectionArgs = new String[]{directory + "/", name};
        }
        else {
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            String path = new File(folder, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{path};
        }

        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID},
                                       selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (uri == null) {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri != null) {
            OutputStream output = resolver.openOutputStream(uri, "wt");
            if (output == null) {
                throw new IOException("Cannot write " + uri);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                output.close();
            }
        }
        return uri;
    }
}
