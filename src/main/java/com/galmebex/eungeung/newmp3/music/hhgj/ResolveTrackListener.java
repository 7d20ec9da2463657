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
	public final void onPathReported(final String path, final int result) {
		// Only the results NOT_A_STATUS_PAGE and NO_ANSWER keep their path in lastBadHtml. All other
		// codes are ignored.
		if (result == MetadataTask.NOT_A_STATUS_PAGE || result == MetadataTask.NO_ANSWER) {
			owner.lastBadHtml = path;
		}
	}
}
