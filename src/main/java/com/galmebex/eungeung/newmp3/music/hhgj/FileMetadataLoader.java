package com.galmebex.eungeung.newmp3.music.hhgj;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's file, given by its http(s) URL or its path.
 */
final class FileMetadataLoader extends InfoLoadTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    FileMetadataLoader(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This form takes a URL as well as a path; the retriever fetches what the tags need.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return new TrackMetadata();
        } finally {
            try {
                retriever.release();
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
