package com.mivorio.dev137436.app386011;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a fresh one on each call, clear of the screens' own 1-3 and 50. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
