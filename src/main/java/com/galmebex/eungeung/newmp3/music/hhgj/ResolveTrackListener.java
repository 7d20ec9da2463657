package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * Receives the track resolve results for an audio item
 */
final class ResolveTrackListener implements TrackResolveListener {

	final Audio475737 owner;
	final AudioItem item;

	ResolveTrackListener(final Audio475737 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final StreamMetadata md) {
		owner.showTrackInfo(item, md);
	}

	@Override
	public final void onPathReported(final String html, final int respCode) {
		// Only responses with code -3 or -1 keep their HTML in lastBadHtml. All other codes are
		// ignored.
		if (respCode == -3 || respCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
