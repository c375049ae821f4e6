/*
 * Runs download requests one after another on the service's single worker thread, streaming each
 * body into a sibling .part file and renaming it over the target only after the whole body was
 * read. A cancel is put into the shared cancelled set on the main thread as soon as it arrives,
 * and the worker checks that set before a download starts and after every read, so the download
 * stops at its next check. Every outcome goes out as a local broadcast whose action ends in the
 * result name.
 */
package com.dalrovik.harmonize;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one request at a time, sending ACCEPT_HEADER
 * and refusing a response whose type is one of UNACCEPTABLE_MIME_TYPES. It reports DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each
 * echoing the request's extras. Action CANCEL with FROM_URI stops that download, running or
 * queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dalrovik.harmonize.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL = 250;     // ms between PROGRESS broadcasts

    // URIs asked to stop; read by the download running on the worker thread
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    /**
     * IntentService gives its worker thread this name.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is marked at once, since the worker is busy with the download it stops. It is
        // still queued, so it can clear a mark that no download used.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.FROM_URI");
            if (fromUri != null)
                cancelled.add(fromUri);
        }
        // The super call also queues the cancel intent, so onHandleIntent sees it after any
        // download ahead of it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra("com.dalrovik.harmonize.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing was downloading it: report the cancel so the track's state is reset
            if (fromUri != null && cancelled.remove(fromUri))
                broadcast(intent, "CANCELLED", null);
            return;
        }
        String toPath = intent.getStringExtra("com.dalrovik.harmonize.extra.TO_PATH");
        // Missing extras give ERROR without an ERROR_MESSAGE.
        if (fromUri == null || toPath == null) {
            broadcast(intent, "ERROR", null);
            return;
        }
        // The cancel came while this request was still queued, so nothing is fetched.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        download(intent, fromUri, new File(toPath));
    }

    private void download(Intent intent, String fromUri, File toFile) {
        // Bytes go to the .part file first, so the target path never holds a partly written file.
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s between reads; a timeout is an IOException, caught below
            // and sent as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.dalrovik.harmonize.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status but 200 stops here, 206 included.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", getString(R.string.download_http_error, code, fromUri));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.dalrovik.harmonize.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are dropped before the lookup: "Text/HTML; charset=utf-8"
            // becomes "text/html", so the refused list must hold lowercase types.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcast(intent, "ERROR", getString(R.string.download_refused_type, type, fromUri));
                return;
            }
            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            broadcast(intent, "DOWNLOADING", null);
            File dir = toFile.getParentFile();
            if (dir != null)
                dir.mkdirs();
            long done = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // remove() clears the mark, so a later request for the same URI is not stopped
                    // by it.
                    if (cancelled.remove(fromUri)) {
                        // The stream is closed before the .part file is deleted; the resource
                        // block closing it again does no harm.
                        out.close();
                        partFile.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // With reads 100 ms apart, PROGRESS goes out on the first read and then on
                    // about every third.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // An unknown length is reported as done: total -1 with 5000 bytes read gives 5000 of
            // 5000.
            broadcastProgress(intent, done, (total > 0) ? total : done);
            // The old target is removed first so the rename can take its place; a failure of
            // either becomes an IOException and ends as ERROR.
            if ((toFile.exists() && !toFile.delete()) || !partFile.renameTo(toFile))
                throw new IOException(getString(R.string.unable_to_write_file, toFile.getPath()));
            broadcast(intent, "DOWNLOADED", null);
        }
        catch (IOException | RuntimeException e) {
            // A non-HTTP URI makes the cast above throw ClassCastException, a RuntimeException, so
            // it ends here too; a null message leaves out ERROR_MESSAGE.
            partFile.delete();
            broadcast(intent, "ERROR", e.getMessage());
        }
        finally {
            // Runs on every path, the early returns included.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Both counts are longs; total stays -1 mid-download when the length is unknown.
     */
    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = makeBroadcast(request, "PROGRESS");
        intent.putExtra("com.dalrovik.harmonize.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.dalrovik.harmonize.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String result, String errorMessage) {
        Intent intent = makeBroadcast(request, result);
        if (errorMessage != null)
            intent.putExtra("com.dalrovik.harmonize.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // The result carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...
    private Intent makeBroadcast(Intent request, String result) {
        // For result DOWNLOADED the action ends in ".broadcast.DOWNLOADED".
        Intent intent = new Intent("com.dalrovik.harmonize.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers find the request's own extras, FROM_URI among them, to tell which download the
        // result belongs to.
        intent.putExtras(request);
        return intent;
    }
}
