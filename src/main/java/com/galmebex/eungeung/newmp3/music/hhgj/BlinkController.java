/*
 * The first tick runs as soon as the main looper reaches it, then one every PERIOD_MILLIS, as the
 * ticker reposts itself after each tick. stop both clears the flag and removes the queued post,
 * which ends the chain.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(), e.g. to blink a
 * label. It needs no Context, so a screen can build it in a field initializer.
 */
public class BlinkController {

    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The tick runs before rescheduling, so one that throws ends the chain.
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start while running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(ticker);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(ticker);
    }
}
