package com.dalrovik.harmonize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page /7.html of a live stream's SHOUTcast v1 server (the same host and port
 * as the stream) and answers a LiveInfoTaskListener.
 */
final class LiveInfoTask extends InfoLoadTask<String, ShoutcastInfo> {

    private static final int TIMEOUT = 10000;    // ms, to connect and to read
    private static final int MAX_PAGE = 8192;    // A status page is one short line

    private final LiveInfoTaskListener listener;

    LiveInfoTask(LiveInfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A SHOUTcast v1 server sends the stream instead of the page to a client that is not a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Harmonize)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; page.size() < MAX_PAGE && !isCancelled() && (n = in.read(buffer)) != -1; )
                    page.write(buffer, 0, n);
            }
            return ShoutcastInfo.parse(page.toString("UTF-8"));
        }
        catch (IOException | RuntimeException e) {
            // The server is down, the address is malformed or the page is not a status page
            return null;
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null)
            listener.onTrackInfo(info);
        else
            listener.onTrackInfoError();
    }
}
