package se.dradedex.milenix;

import java.io.OutputStream;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * A console log handler that writes to the given stream (ConsoleHandler always writes to
 * System.err), flushing every record.
 */
public class MyConsoleHandler extends StreamHandler {

    public MyConsoleHandler(OutputStream out) {
        super(out, new SimpleFormatter());
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }
}
