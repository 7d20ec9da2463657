/*
 * Handles a failed track-info request for the Audio475721 it was built with: it removes dialog 3
 * and then shows a long toast saying the track info could not be obtained.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.widget.Toast;

final class Audio475721_TrackFailureRunnable implements Runnable {
    final Audio475721 audio;

    Audio475721_TrackFailureRunnable(Audio475721 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
