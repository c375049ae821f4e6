package com.dalrovik.harmonize;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
        } catch (IOException | SecurityException exception) {
            // SecurityException: Write Settings or storage access was withdrawn meanwhile.
            Log.e(TAG, "Could not set the sound of type " + type, exception);
        }

        Intent result = new Intent(done ? "com.dalrovik.harmonize.SetRingtoneService.RINGTONE_SET"
                                        : "com.dalrovik.harmonize.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dalrovik.harmonize.SetRingtoneService.RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // Copies the track to the folder of the type and makes it the default. False when the type is
    // unknown or the track has no local source (a live stream, or a URL that is not downloaded).
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        File directory = getSoundDirectory(type);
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

        File file = new File(directory, name);
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            copy(input, file);
        } finally {
            input.close();
        }

        Uri uri = register(file, item, type);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    // Returns the public folder of a RingtoneManager type, or null for any other type.
    private static File getSoundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
            case RingtoneManager.TYPE_ALARM:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
            default:
                return null;
        }
    }

    private static void copy(InputStream input, File file) throws IOException {
        OutputStream output = new FileOutputStream(file);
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

    // Adds the copy to the media store as a sound of the given type and returns its content URI.
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The media store keeps one row per file, so a copy set before is replaced.
        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
