/*
 * Supplies process-wide increasing int ids from one atomic counter.
 */
package com.rallanor.rachideljay.Sounnah;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a different one on every call, so PendingIntents that differ only in
 * their extras are not merged.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        // getAndIncrement is atomic, so concurrent callers never receive the same value; the first
        // call returns 1.
        return NEXT.getAndIncrement();
    }
}
