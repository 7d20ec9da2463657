package com.galmebex.eungeung.newmp3.music.hhgj;

final class Audio475721$16 implements TrackResolveListener {
    final Audio475721 audio;
    final AudioItem item;

    Audio475721$16(Audio475721 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata streamMetadata) {
        // Passes the resolved metadata on together with the item it was requested for.
        this.audio.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onPathReported(String str, int i) {
        // Only codes -3 and -1 store the failure text in lastBadHtml. All other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.audio.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
