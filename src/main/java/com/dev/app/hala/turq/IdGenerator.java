package com.dev.app.hala.turq;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The counter starts from the clock so that codes do not repeat
 * after the process restarts, when an old PendingIntent with the same code may still exist.
 */
public class IdGenerator {

    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        return counter.incrementAndGet();
    }
}
