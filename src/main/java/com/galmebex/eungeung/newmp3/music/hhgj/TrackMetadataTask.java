/*
 * Subclasses only say how to point a retriever at their kind of source and, through close, how to
 * release that source. doInBackground reads the first source's tags into a TrackMetadata and
 * always releases the retriever. onPostExecute then passes the result to the MetadataCallback.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track's source through MediaMetadataRetriever and hands them to the callback;
 * a source that cannot be read gives a track with no tags.
 */
abstract class TrackMetadataTask<Source> extends InfoLoadTask<Source, TrackMetadata> {
    private final MetadataCallback callback;

    TrackMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the source; a RuntimeException says it cannot be read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

    /** Called once the source has been read, whether or not it could be. */
    void close(Source source) {
    }

    @Override
    protected TrackMetadata doInBackground(Source... sources) {
        // A fresh retriever is made for each run and released in the finally block below.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return new TrackMetadata();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to read.
            }
            // Called after the retriever is released, so a subclass can close its source once
            // nothing reads from it.
            close(sources[0]);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
