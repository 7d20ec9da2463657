/*
 * Reads the chosen player type from private shared preferences, with STREAM as the default.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.Context;

/**
 * The user's podcast settings, kept in the preferences file
 * "com.galmebex.eungeung.newmp3.music.hhgj.PodcastPreferences".
 */
public final class PodcastPreferences {

    private static final String PREFERENCES = "com.galmebex.eungeung.newmp3.music.hhgj.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type (a PlayerType name), STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
