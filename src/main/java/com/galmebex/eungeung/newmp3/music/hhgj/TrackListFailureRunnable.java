package com.galmebex.eungeung.newmp3.music.hhgj;

import android.widget.Toast;

final class TrackListFailureRunnable implements Runnable {
	final Audio475697 audio;
	TrackListFailureRunnable(Audio475697 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 without touching infoTask or the track-info fields, then shows a long
		// toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
