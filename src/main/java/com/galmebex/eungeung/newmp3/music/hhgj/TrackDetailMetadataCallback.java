/*
 * Fills the Audio475704 track-info fields from a TrackMetadata result and opens dialog 2. Artist,
 * album and year come from the result, or are blanked when it is null; title and description
 * always come from the AudioItem given at construction.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

final class TrackDetailMetadataCallback implements MetadataCallback {

	final Audio475704 audio;
	final AudioItem ai;
	TrackDetailMetadataCallback(Audio475704 audio, AudioItem ai) {
		this.audio = audio;
		this.ai = ai;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		// Dialog 3 is removed and infoTask cleared before the fields are filled, so dialog 2
		// opens with them set.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = ai.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = ai.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}

}
