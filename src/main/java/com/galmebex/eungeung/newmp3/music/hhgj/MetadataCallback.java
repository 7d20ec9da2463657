package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * Receives, on the main thread, the tags that an AssetInfoTask or a FileMetadataLoader read.
 */
interface MetadataCallback {
    /** Never null: a track whose source cannot be read answers with no tags. */
    void onMetadataLoaded(TrackMetadata metadata);
}
