/*
 * Formats each log record as its raw message followed by a line separator, leaving out the level,
 * time and source.
 */
package net.milenix.avif;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class PlainConsoleFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        // Just the message and a newline - no level, no timestamp, no anything else
        return record.getMessage() + System.lineSeparator();
    }
}
