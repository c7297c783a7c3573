package se.dradedex.milenix;

import java.awt.EventQueue;
import java.util.concurrent.TimeUnit;

/**
 * Watches the event thread: when it has not answered for 20 seconds, the threads are dumped
 * into the config folder (MileNix.dumpThreads), once per hang.
 */
public class Watchdog implements Runnable {

    private static final Watchdog instance = new Watchdog();
    private static final long HANG = 20000;

    private volatile long lastAnswer = System.currentTimeMillis();
    private boolean reported;
    private boolean started;

    public static Watchdog getInstance() {
        return instance;
    }

    /**
     * Starts watching, in the background.
     */
    @Override
    public synchronized void run() {
        if (!started) {
            started = true;
            MileNixUtilities.schedule(this::check, 5, TimeUnit.SECONDS);
        }
    }

    private void check() {
        long now = System.currentTimeMillis();
        if (now - lastAnswer > HANG) {
            if (!reported) {
                reported = true;
                MileNix.dumpThreads();
            }
        } else {
            reported = false;
        }
        EventQueue.invokeLater(() -> lastAnswer = System.currentTimeMillis());
        MileNixUtilities.schedule(this::check, 5, TimeUnit.SECONDS);
    }
}
