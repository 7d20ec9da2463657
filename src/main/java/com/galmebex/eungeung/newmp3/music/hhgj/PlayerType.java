package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * How the player gets a podcast's audio.
 */
public enum PlayerType {
    /** Plays it from the network as it arrives. */
    STREAM
}
