package se.dradedex.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts pieces of work under way, from any thread: each workStarted is matched by a workDone.
 */
public class WorkCounter {

    private final AtomicInteger count = new AtomicInteger();

    public void workStarted() {
        count.incrementAndGet();
    }

    public void workDone() {
        count.decrementAndGet();
    }

    /**
     * The number of pieces of work started and not yet done.
     */
    public int getCount() {
        return count.get();
    }
}
