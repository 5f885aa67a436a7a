package com.dev.app.hala.turq;

/**
 * A live stream's statistics as its server's 7.html page gives them. status is non-zero while a
 * source is connected to the server.
 */
final class StreamStats {
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no statistics" value. Callers compare it by reference.
     */
    static StreamStats empty() {
        return EMPTY;
    }

    /**
     * The title the server reports for what is playing; "" when it reports none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
