/*
 * Opens dialog 2 showing only the AudioItem's title and description, after closing dialog 3 and
 * clearing infoTask and pendingItem; artist, album, year and Shoutcast are emptied and the scroll
 * position reset.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

final class TrackListFallbackRunnable implements Runnable {
	final Audio475697 audio;
	final AudioItem ai;
	TrackListFallbackRunnable(Audio475697 audio, AudioItem ai) {
		this.audio = audio;
		this.ai = ai;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = ai.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = ai.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
