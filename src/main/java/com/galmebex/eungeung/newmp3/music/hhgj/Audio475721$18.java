package com.galmebex.eungeung.newmp3.music.hhgj;

final class Audio475721$18 implements Runnable {
    final Audio475721 audio;
    final AudioItem item;

    Audio475721$18(Audio475721 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Gives the same fields as the metadata callback with null metadata, but access$5500 runs
        // here before the fields are set rather than after.
        this.audio.removeDialog(3);
        Audio475721.access$5300(this.audio);
        Audio475721.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio475721.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
