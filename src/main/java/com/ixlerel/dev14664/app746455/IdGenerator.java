/*
 * A static atomic counter gives each caller, on any thread, the next int from 1 upward.
 */
package com.ixlerel.dev14664.app746455;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so that two PendingIntents
 * of the same component never match and share extras.
 */
final class IdGenerator {

    /**
     * Starts at 1 and lasts as long as the process.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
