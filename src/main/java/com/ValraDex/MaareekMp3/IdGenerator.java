/*
 * Hands out increasing ints from one atomic counter shared by the whole process.
 */
package com.ValraDex.MaareekMp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, above the fixed codes 1 to 3 and 50
 * the screens use, so PendingIntents made with flags 0 are never merged with an earlier one.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(100);

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so concurrent callers get distinct codes; the first call returns 101.
        return lastId.incrementAndGet();
    }
}
