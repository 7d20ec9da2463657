/*
 * Runnable that closes the owner's progress dialog, clears its pending task and item, and opens
 * the track info dialog with only the item's title and description filled in and every other field
 * blank.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

final class ShowEmptyTrackInfo implements Runnable {


	final Audio475737 owner;
	final AudioItem item;
	
	ShowEmptyTrackInfo(final Audio475737 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// close the progress dialog (id 3)
		owner.removeDialog(3);
		// Clearing both pending fields marks the track info request as finished.
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// show the track info dialog (id 2)
		owner.showDialog(2);
	}
}
