/*
 * Starts at 1; incrementAndGet keeps codes distinct across threads until the counter wraps past
 * Integer.MAX_VALUE.
 */
package com.miritix.petertosh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so one PendingIntent does not replace another.
 */
final class UniqueIds {
    private static final AtomicInteger last = new AtomicInteger();

    private UniqueIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
