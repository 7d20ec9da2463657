/*
 * Turns a millisecond position or duration into a clock-style string.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00". A negative time
     * (unknown) is shown as 0.
     */
    public static String format(int millisecs) {
        // Integer division drops partial seconds: 3,725,999 ms gives 3725 s, which is 1 hour, 2
        // minutes and 5 seconds, shown as "1:02:05"; 59,999 ms gives "0:59".
        int seconds = Math.max(millisecs, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
