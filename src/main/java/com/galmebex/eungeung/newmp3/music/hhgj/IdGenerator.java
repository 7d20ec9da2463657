/*
 * Hands out process-wide int codes from one atomic counter: the first call returns 1, and callers
 * on different threads each get a different value.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no other PendingIntent of this process uses.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
