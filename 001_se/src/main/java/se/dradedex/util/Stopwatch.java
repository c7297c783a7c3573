package se.dradedex.util;

/**
 * Measures elapsed time. Stopping and starting again goes on from the time already measured, as
 * a pause does; reset clears it. The string form is the elapsed time, e.g. "850 ms", "12.4 s" or
 * "3:05 min".
 */
public class Stopwatch {

    private final String name;
    /** Nanoseconds measured before the current run */
    private long elapsed;
    /** System.nanoTime of the current run's start, or -1 while stopped */
    private long startedAt = -1;

    public Stopwatch() {
        this(null);
    }

    /**
     * @param name the name {@link #print()} shows with the time
     */
    public Stopwatch(String name) {
        this.name = name;
    }

    /**
     * Starts or resumes measuring; does nothing while running.
     */
    public synchronized Stopwatch start() {
        if (startedAt < 0) {
            startedAt = System.nanoTime();
        }
        return this;
    }

    public synchronized void stop() {
        if (startedAt >= 0) {
            elapsed += System.nanoTime() - startedAt;
            startedAt = -1;
        }
    }

    /**
     * Clears the time measured and leaves the stopwatch stopped.
     */
    public synchronized void reset() {
        elapsed = 0;
        startedAt = -1;
    }

    public synchronized boolean isRunning() {
        return startedAt >= 0;
    }

    public synchronized long getMillis() {
        return (elapsed + (startedAt >= 0 ? System.nanoTime() - startedAt : 0)) / 1000000;
    }

    /**
     * Prints the name and the elapsed time on standard output.
     */
    public void print() {
        System.out.println((name != null ? name + ": " : "") + this);
    }

    @Override
    public String toString() {
        long ms = getMillis();
        if (ms < 1000) {
            return ms + " ms";
        }
        if (ms < 60000) {
            return String.format("%.1f s", ms / 1000.0);
        }
        long s = ms / 1000;
        return s < 3600 ? String.format("%d:%02d min", s / 60, s % 60)
                : String.format("%d:%02d:%02d h", s / 3600, s / 60 % 60, s % 60);
    }
}
