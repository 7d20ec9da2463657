/*
 * Holds only the callback through which cache state changes are reported by file name.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * The cache side of playback: AudioCacheService, which keeps each track's cache state.
 */
public interface CachePlaybackTask {
    /** Told of every change of a track's cache record. */
    interface CacheStatusCallback {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
