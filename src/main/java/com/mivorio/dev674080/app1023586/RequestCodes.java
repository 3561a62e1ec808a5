package com.mivorio.dev674080.app1023586;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep PendingIntents apart.
 */
final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code not handed out before in this process. */
    static int next() {
        // Atomic, so callers on different threads never share a code; the first is 1.
        return LAST.incrementAndGet();
    }
}
