// Stand-in for the app's internet radio (a SHOUTcast v1 server) and its file host; not part of
// the app. Plain Java, JDK HTTP server. It serves:
//   GET /files/<name>  a file from its folder (the downloadable track)
//   GET /live          an endless live stream: a WAV header, then a 440 Hz tone sent in real time
//   GET /7.html        the SHOUTcast v1 status page, computed from its own state:
//                      CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
// Run: java stubs/stream/com/dalrovik/harmonize/stream/StreamServer.java [port] [folder]
// (default port 8000, folder stubs/stream/files). Tests: StreamServer.start(port, folder) and stop().
package com.dalrovik.harmonize.stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer
{
    public static final int SAMPLE_RATE = 8000;                 // The live stream: 8 kHz, 16-bit mono PCM
    public static final int BITRATE = SAMPLE_RATE * 16 / 1000;  // kbit/s, as the status page reports it
    public static final int MAX_LISTENERS = 32;                 // More live listeners are refused with 503

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile String songTitle = "Harmonize Radio - 440 Hz Tone";
    private volatile boolean running = true;
    private int currentListeners;
    private int peakListeners;

    private StreamServer(int port, File folder) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
        server.setExecutor(executor);
        server.start();
    }

    public static StreamServer start(int port, File folder) throws IOException
    {
        return new StreamServer(port, folder);
    }

    public void stop()
    {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public void setSongTitle(String songTitle)
    {
        this.songTitle = songTitle;
    }

    // GET /files/<name>: the file's bytes; 404 for a missing file or a name reaching outside the folder
    private void serveFile(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg" : "audio/wav");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    // GET /live: counted as a listener while connected; a quarter second of tone every 250 ms
    private void serveLive(HttpExchange exchange) throws IOException
    {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Harmonize Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            byte[] chunk = new byte[SAMPLE_RATE / 4 * 2];
            for (long sample = 0; running; ) {
                for (int i = 0; i < chunk.length; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                    chunk[i] = (byte) value;
                    chunk[i + 1] = (byte) (value >> 8);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(250);
            }
        }
        catch (IOException | InterruptedException e) {
            // The listener went away or the server stopped
        }
        finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    // GET /7.html: the SHOUTcast v1 status line, status 1 (streaming)
    private void serveStatus(HttpExchange exchange) throws IOException
    {
        String line;
        synchronized (this) {
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
        }
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // A WAV header for 16-bit mono PCM whose data size is left at its maximum: the stream has no end
    private static byte[] wavHeader()
    {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        b.putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/stream/files");
        start(port, folder);
        System.out.println("StreamServer on http://localhost:" + port + "/ (files from " + folder.getAbsolutePath()
                + ", /live, /7.html); Ctrl-C stops it");
    }
}
