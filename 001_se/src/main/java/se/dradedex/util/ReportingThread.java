package se.dradedex.util;

/**
 * A thread that shows the user any exception or error escaping its run method, besides printing
 * it, instead of letting it end the thread unnoticed.
 */
public class ReportingThread extends Thread {

    public ReportingThread(String name) {
        super(name);
        setUncaughtExceptionHandler((thread, t) -> {
            t.printStackTrace(System.err);
            Debug.showStackTraceDialog(null, t);
        });
    }
}
