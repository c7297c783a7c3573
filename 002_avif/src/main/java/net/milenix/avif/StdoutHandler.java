/*
 * Prints the records of the AVIF library's logger to stdout as plain lines through
 * PlainConsoleFormatter, flushing after each one. Closing only flushes, so System.out stays open.
 */
package net.milenix.avif;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

class StdoutHandler extends StreamHandler {

    /**
     * Lets every level through, so the logger's own level (Avif.setLoggingLevel) decides.
     */
    StdoutHandler() {
        super(System.out, new PlainConsoleFormatter());
        setLevel(Level.ALL);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }

    @Override
    public synchronized void close() {
        flush();
    }
}
