/*
 * Handles the end of a track metadata lookup for Audio475721. It closes dialog 3, clears the
 * running task and the pending track, copies the result into the track-info fields, and opens
 * dialog 2. A null result leaves the same fields as Audio475721_TrackFallbackRunnable does.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

final class Audio475721_TrackMetadataCallback implements MetadataCallback {
    final Audio475721 audio;
    final AudioItem item;

    Audio475721_TrackMetadataCallback(Audio475721 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        // Cleared first, so the finished lookup is no longer recorded as running.
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // Without metadata, artist, album and year are set to empty, so values from an earlier
        // track do not carry over.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path, whether or not metadata came back.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // All track-info fields and showingTrackInfo are set before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrack = null;
        this.audio.showDialog(2);
    }
}
