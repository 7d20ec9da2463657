package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the screen with AssetManager.openFd, and closes the
 * descriptor.
 */
final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a stretch of the APK file: the retriever reads that stretch only.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return new TrackMetadata();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to read.
            }
            try {
                asset.close();
            } catch (IOException ignored) {
                // Nothing is left to read.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
