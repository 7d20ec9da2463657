package com.galmebex.eungeung.newmp3.music.hhgj;

import android.widget.Toast;

final class Audio475721$19 implements Runnable {
    final Audio475721 audio;

    Audio475721$19(Audio475721 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
