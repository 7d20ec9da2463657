package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * Receives, on the main thread, what a MetadataTask learned about a live stream.
 */
interface TrackResolveListener {
    /**
     * The stream's status, or StreamMetadata.empty() when the lookup failed. Always called, so
     * that the wait dialog closes.
     */
    void onTrackLoaded(StreamMetadata metadata);

    /**
     * Called after onTrackLoaded when the lookup failed, with the stream's URL and
     * MetadataTask.NO_ANSWER (-1) or MetadataTask.NOT_A_STATUS_PAGE (-3).
     */
    void onPathReported(String path, int result);
}
