/*
 * A mutable per-track record that other code fills in; the copy constructor gives a field-by-field
 * snapshot that later writes to the original do not reach.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * One track's record in an AudioCacheMap: its cache state, whether its file is downloaded, where
 * the file is, and the saved playback position. The fields are read on other threads, so they
 * are volatile.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * One shared instance, so a write to what empty() returns reaches every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public volatile CacheState state = CacheState.NONE;
    public volatile boolean downloaded;
    public volatile String filePath;
    public volatile int progress;

    CacheItem() {
    }

    /**
     * Copies each field in turn from another record.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        downloaded = other.downloaded;
        filePath = other.filePath;
        progress = other.progress;
    }

    /** The shared record of an untracked track: state NONE, no file. Do not change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
