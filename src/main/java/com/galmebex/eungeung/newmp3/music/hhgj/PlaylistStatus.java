/*
 * Names the in-progress states and outcomes of a playlist manager's loading, saving and expanding,
 * each with its error case and, for loading and expanding, a cancelled case.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * What a playlist manager last did with its playlist; stored by name() in its preferences and sent
 * in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
