package se.dradedex.milenix;

import java.util.logging.Level;

/**
 * Records what the user does and what goes wrong, as FINE records of the program's log.
 */
public class Tracer {

    private static final Tracer instance = new Tracer();

    public static Tracer getInstance() {
        return instance;
    }

    /**
     * Records an event with details such as "skin:name".
     */
    public void trace(String event, String... details) {
        MileNix.logger.log(Level.FINE, "Trace: {0} {1}", new Object[] {event, String.join(" ", details)});
    }

    /**
     * Records an event, then runs whenRecorded.
     */
    public void trace(String event, Runnable whenRecorded) {
        trace(event);
        whenRecorded.run();
    }

    /**
     * Records a failure with details.
     */
    public void trace(String event, Throwable t, String... details) {
        MileNix.logger.log(Level.FINE, "Trace: " + event + " " + String.join(" ", details), t);
    }
}
