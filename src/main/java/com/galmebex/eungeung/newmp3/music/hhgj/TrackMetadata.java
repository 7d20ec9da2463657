/*
 * Captures a track's tags once, from a MediaMetadataRetriever whose data source is already set, so
 * they stay readable after the retriever is released.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track as MediaMetadataRetriever reads them; a tag the track lacks is null.
 */
final class TrackMetadata {
    /**
     * Package-visible and read directly; the other tags go through getters.
     */
    String artist;
    String album;
    String year;
    private String title;
    private String trackNumber;
    private String albumArtist;

    /** A track with no tags: what one reads as when its source cannot be opened. */
    TrackMetadata() {
    }

    /** The tags of the retriever's data source. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the source does not carry, so any field may stay
        // null.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
    }

    String getTitle() {
        return title;
    }

    /** The number of the track on its album: "3" where the tag says "3/12". */
    String getTrackNumber() {
        // Keeps only the part before the first slash: "3/12" gives "3", while "7" or null is
        // returned unchanged.
        return trackNumber != null && trackNumber.contains("/") ? trackNumber.substring(0, trackNumber.indexOf('/')) : trackNumber;
    }

    String getAlbumArtist() {
        return albumArtist;
    }
}
