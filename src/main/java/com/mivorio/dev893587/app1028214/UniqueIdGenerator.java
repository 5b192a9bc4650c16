/*
 * Counts up from 1 through one static AtomicInteger, so concurrent callers get distinct ids until
 * the int wraps; the count starts again in each new process.
 */
package com.mivorio.dev893587.app1028214;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within the process, for PendingIntent request codes and notifications.
 */
final class UniqueIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private UniqueIdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
