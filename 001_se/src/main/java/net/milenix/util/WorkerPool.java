package net.milenix.util;

import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * A pool of a fixed number of threads that a job processes a collection on. The job gets a
 * parallel stream of the collection, and the stream's work runs on the pool's threads rather than
 * on the common pool, so I/O-heavy work can use more threads than there are cores. The calls wait
 * until the job is done; a RuntimeException or Error thrown by the job is thrown by the call.
 */
public class WorkerPool {

    /**
     * A job that returns a result. It is also a Consumer, so a job given as a lambda with a value
     * is taken for this kind.
     */
    public interface StreamJob<T, R> extends Consumer<Stream<T>> {

        R apply(Stream<T> stream);

        @Override
        default void accept(Stream<T> stream) {
            apply(stream);
        }
    }

    private final ForkJoinPool pool;

    public WorkerPool(int threads) {
        pool = new ForkJoinPool(threads);
    }

    public <T> void process(Collection<T> items, Consumer<Stream<T>> job) {
        process(items, (StreamJob<T, Object>) stream -> {
            job.accept(stream);
            return null;
        });
    }

    public <T, R> R process(Collection<T> items, StreamJob<T, R> job) {
        try {
            return pool.submit(() -> job.apply(items.parallelStream())).get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new CancellationException("Interrupted");
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
