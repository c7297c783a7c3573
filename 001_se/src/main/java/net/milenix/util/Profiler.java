/*
 * Collects how often and how long labelled blocks run, for the album build and the image code.
 * A block is timed with try (Profiler.Sample s = Profiler.profile("label")) { ... }; profile()
 * without a label names the block after the calling class and method. Samples from all threads
 * add up in the single instance, which the build resets when it starts and whose toString lists
 * the totals, longest first (the script console prints it).
 */
package net.milenix.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public class Profiler {

    private static final Profiler instance = new Profiler();
    private static final StackWalker WALKER = StackWalker.getInstance();

    /** Label -> {number of samples, total nanoseconds}. */
    private final Map<String, LongAdder[]> stats = new ConcurrentHashMap<>();

    private Profiler() {}

    public static Profiler getInstance() {
        return instance;
    }

    /**
     * Starts timing a block named after the calling method, e.g. "FileFilters.getBasicImageInfo".
     */
    public static Sample profile() {
        return new Sample(WALKER.walk(s -> s.skip(1).findFirst()
                .map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1) + "." + f.getMethodName())
                .orElse("?")));
    }

    /**
     * Starts timing a block under the given label.
     */
    public static Sample profile(String label) {
        return new Sample(label);
    }

    /**
     * Forgets all collected samples.
     */
    public void reset() {
        stats.clear();
    }

    private void add(String label, long nanos) {
        LongAdder[] s = stats.computeIfAbsent(label, k -> new LongAdder[]{new LongAdder(), new LongAdder()});
        s[0].increment();
        s[1].add(nanos);
    }

    /**
     * One line per label: calls, total and average milliseconds, the longest total first.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Profiler:");
        stats.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue()[1].sum(), a.getValue()[1].sum()))
                .forEach(e -> {
                    long n = e.getValue()[0].sum(), t = e.getValue()[1].sum();
                    sb.append(String.format("%n%-40s %8d calls %12.1f ms %10.3f ms/call", e.getKey(), n, t / 1e6, t / 1e6 / n));
                });
        return sb.toString();
    }

    /**
     * A running measurement; closing it adds the elapsed time to its label.
     */
    public static class Sample implements AutoCloseable {

        private final String label;
        private final long start = System.nanoTime();

        Sample(String label) {
            this.label = label;
        }

        @Override
        public void close() {
            instance.add(label, System.nanoTime() - start);
        }
    }
}
