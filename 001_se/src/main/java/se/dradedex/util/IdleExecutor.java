package se.dradedex.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task once things have been quiet for a while: each {@link #onIdle} replaces the task
 * still waiting, so of a burst of calls (slider moves, setting changes) only the last one runs,
 * the given delay after it. Tasks run one at a time on a background thread.
 */
public class IdleExecutor {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Idle executor"));
    private final long delay;
    private final TimeUnit unit;
    private ScheduledFuture<?> future;
    /** The token of the latest task; null once cancelled */
    private volatile Object current;
    private final ThreadLocal<Object> running = new ThreadLocal<>();

    public IdleExecutor(long delay, TimeUnit unit) {
        this.delay = delay;
        this.unit = unit;
    }

    /**
     * Runs the task after the delay, unless another task is given or cancel is called before.
     */
    public synchronized void onIdle(Runnable task) {
        cancel(false);
        Object token = new Object();
        current = token;
        future = executor.schedule(() -> {
            running.set(token);
            try {
                task.run();
            } finally {
                running.remove();
            }
        }, delay, unit);
    }

    /**
     * Cancels the waiting or running task; a running one is interrupted if mayInterrupt.
     */
    public synchronized void cancel(boolean mayInterrupt) {
        current = null;
        if (future != null) {
            future.cancel(mayInterrupt);
        }
    }

    /**
     * Called by a task: true if it has been cancelled or replaced by a later task, so that it
     * should stop. Called elsewhere: true if the last task was cancelled.
     */
    public boolean isCancelled() {
        Object token = running.get();
        return token != null ? token != current : current == null;
    }
}
