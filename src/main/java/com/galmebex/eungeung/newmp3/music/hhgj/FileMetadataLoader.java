/*
 * Supplies the data source step the base class needs for String sources.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track's file, given by its http(s) URL or its path.
 */
final class FileMetadataLoader extends TrackMetadataTask<String> {
    FileMetadataLoader(MetadataCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // This form takes a URL as well as a path; the retriever fetches what the tags need.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
