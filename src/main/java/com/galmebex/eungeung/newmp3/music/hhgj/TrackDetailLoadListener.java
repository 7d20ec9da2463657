package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * Routes resolver callbacks to audio for the one AudioItem given at construction.
 */
final class TrackDetailLoadListener implements TrackResolveListener {

	final Audio475704 audio;
	final AudioItem ai;
	TrackDetailLoadListener(Audio475704 audio, AudioItem ai) {
		this.audio = audio;
		this.ai = ai;
	}
	@Override
	public final void onTrackLoaded(StreamMetadata result) {
		// The result is always applied to the item that was requested.
		audio.showTrackInfo(ai, result);
	}

	@Override
	public final void onPathReported(String path, int result) {
		// the path is kept only for the error results NOT_A_STATUS_PAGE and NO_ANSWER
		if (result == MetadataTask.NOT_A_STATUS_PAGE || result == MetadataTask.NO_ANSWER)
			audio.lastBadHtml = path;
	}

}
