package com.dalrovik.harmonize;

/**
 * A SHOUTcast v1 server's status as its page /7.html gives it:
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 */
class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int status;                  // 1 while the server streams, 0 when it has no source
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;                 // kbit/s
    private String currentSong = "";

    /**
     * No details: the screen compares with this instance by reference.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getCurrentSong() {
        return currentSong;
    }

    /**
     * Parses a status page; null when it has fewer than the six numbers or one of them is not a
     * number. The song title is everything after the sixth comma, commas included.
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        if (fields.length > 6)
            info.currentSong = fields[6].trim();
        return info;
    }
}
