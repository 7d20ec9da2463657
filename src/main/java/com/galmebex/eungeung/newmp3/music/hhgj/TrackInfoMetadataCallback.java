package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * Callback for asynchronous track info requests
 */
final class TrackInfoMetadataCallback implements MetadataCallback {

	final Audio475737 owner;
	final AudioItem item;
	TrackInfoMetadataCallback(final Audio475737 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		// close the progress dialog (id 3)
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// Null metadata gives empty fields instead of leaving the previous track's artist, album
		// and year in the dialog.
		if (metadata != null) {
			// include track info from the metadata
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// All fields are filled before showDialog, so the dialog reads this track's values.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		// show the track info dialog (id 2)
		owner.showDialog(2);
	}
}
