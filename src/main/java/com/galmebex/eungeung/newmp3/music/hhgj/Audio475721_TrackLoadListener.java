/*
 * Receives the outcome of resolving a track for Audio475721. A loaded StreamMetadata goes to
 * showTrackInfo together with the AudioItem captured at construction. A reported path is kept in
 * lastBadHtml only for the two MetadataTask codes listed below.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

final class Audio475721_TrackLoadListener implements TrackResolveListener {
    final Audio475721 audio;
    /**
     * Fixed at construction, so each result is paired with the item this listener was created
     * with.
     */
    final AudioItem item;

    Audio475721_TrackLoadListener(Audio475721 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata streamMetadata) {
        // Passes the resolved metadata on together with the item it was requested for.
        this.audio.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onPathReported(String path, int result) {
        // Only codes NOT_A_STATUS_PAGE and NO_ANSWER store the path in lastBadHtml. All other codes
        // are ignored.
        switch (result) {
            case MetadataTask.NOT_A_STATUS_PAGE:
            case MetadataTask.NO_ANSWER:
                // A later report with either code overwrites the earlier path.
                this.audio.lastBadHtml = path;
                return;
            default:
                return;
        }
    }
}
