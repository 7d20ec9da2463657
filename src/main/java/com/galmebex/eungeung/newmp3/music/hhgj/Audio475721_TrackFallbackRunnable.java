/*
 * Stands in for a metadata result when a track's info is not resolved. It closes dialog 3, clears
 * the running task and the pending track, fills the track-info fields from the captured AudioItem
 * alone, and opens dialog 2.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

final class Audio475721_TrackFallbackRunnable implements Runnable {
    final Audio475721 audio;
    final AudioItem item;

    Audio475721_TrackFallbackRunnable(Audio475721 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Gives the same fields as the metadata callback with null metadata.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrack = null;
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and the shoutcast field are blanked, so nothing from an earlier
        // track reaches dialog 2.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true when the dialog is built and
        // shown.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
