package net.milenix.util;

import java.awt.Component;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * Runs submitted jobs one after the other on a background thread while a progress monitor shows
 * how many are done and the message last set by a job. Cancelling the monitor skips the jobs not
 * yet started. Failures are printed and shown to the user once all jobs are done.
 *
 * @param <E> the exception the jobs may throw
 */
public class MonitoredWorkQueue<E extends Exception> {

    public interface Job<E extends Exception> {
        void run() throws E;
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Monitored work queue");
        t.setDaemon(true);
        return t;
    });
    private final Component parent;
    private final String title;
    private final List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
    private ProgressMonitor monitor;
    private int submitted, done;
    private volatile boolean cancelled;

    public MonitoredWorkQueue(Component parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    public void submit(Job<? extends E> job) {
        synchronized (this) {
            submitted++;
        }
        executor.submit(() -> {
            if (!cancelled) {
                try {
                    job.run();
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    errors.add(ex);
                }
            }
            synchronized (this) {
                done++;
            }
            updateMonitor(null);
        });
    }

    /**
     * Shows message as the note of the progress monitor.
     */
    public void setMessage(String message) {
        updateMonitor(message);
    }

    private void updateMonitor(String message) {
        SwingUtilities.invokeLater(() -> {
            if (monitor == null) {
                monitor = new ProgressMonitor(parent, title, " ", 0, 1);
                monitor.setMillisToDecideToPopup(200);
            }
            synchronized (this) {
                monitor.setMaximum(submitted);
                monitor.setProgress(done);
            }
            if (message != null) {
                monitor.setNote(message);
            }
            if (monitor.isCanceled()) {
                cancelled = true;
            }
        });
    }

    /**
     * Waits until every submitted job has run. On the event dispatch thread, events go on being
     * handled meanwhile, so the progress monitor stays alive.
     */
    public void awaitCompletion() {
        executor.shutdown();
        if (SwingUtilities.isEventDispatchThread()) {
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            new Thread(() -> {
                waitForExecutor();
                // exit() fails when it comes before enter(), so it is tried until it takes.
                while (!loop.exit()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }, "Monitored work queue waiter").start();
            loop.enter();
        } else {
            waitForExecutor();
        }
        SwingUtilities.invokeLater(() -> {
            if (monitor != null) {
                monitor.close();
            }
            if (!errors.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                errors.stream().limit(10).forEach(ex -> sb.append(ex.getMessage()).append('\n'));
                JOptionPane.showMessageDialog(parent, sb.toString(), title, JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    private void waitForExecutor() {
        try {
            while (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                // wait on
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
