/*
 * Holds one immutable snapshot of a live stream's listener counts, on-air status, bitrate and
 * current title.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * The status of a live stream as its server's status page (Shoutcast's 7.html) reports it.
 */
final class StreamMetadata {
    /**
     * Every call to empty() returns this same object, so a reference comparison finds it; a new
     * instance built with the same values would not match.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream's source is on the air. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    /**
     * Private and read through getNowPlaying, unlike the counts, which the package reads directly.
     */
    private final String nowPlaying;

    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String nowPlaying) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    /** The one instance that stands for "no status known"; the screens compare with it by reference. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title on the air; "" when the server names none. */
    String getNowPlaying() {
        return nowPlaying;
    }
}
