/*
 * Adapts TrackMetadataTask to AssetFileDescriptor inputs by supplying two things: how the
 * retriever reads one, and how it is released. The MetadataCallback is handed to the base task
 * unchanged.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the screen with AssetManager.openFd, and closes the
 * descriptor.
 */
final class AssetInfoTask extends TrackMetadataTask<AssetFileDescriptor> {
    AssetInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        // The asset is a stretch of the APK file: the retriever reads that stretch only.
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    @Override
    void close(AssetFileDescriptor asset) {
        try {
            // Releases the descriptor the screen opened with openFd; the task owns it from execute
            // onward.
            asset.close();
        } catch (IOException ignored) {
            // Nothing is left to read.
        }
    }
}
