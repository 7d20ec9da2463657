/*
 * Both switches are compile-time constants, so every check on them sees true.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * The app's download cache switches.
 */
public final class CacheSettings {
    /** Tracks may be downloaded, and a downloaded file counts only while this is on. */
    private static final boolean ENABLED = true;
    /** Downloads left QUEUED (the app stopped before they began) are started again. */
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    /**
     * Private: the class only serves its static methods.
     */
    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
