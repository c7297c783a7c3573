package se.dradedex.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Formats data sizes for people.
 */
public class DataSizeFormatter {

    private static final String[] UNITS = {"bytes", "kB", "MB", "GB", "TB", "PB"};

    private DataSizeFormatter() {
    }

    /**
     * The size in the largest unit (of 1024) that keeps it at least 1, e.g. 1536 gives "1.5 kB"
     * and 100 gives "100 bytes".
     */
    public static String formatBytes(long bytes) {
        double size = bytes;
        int unit = 0;
        while (Math.abs(size) >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return (unit == 0 ? String.valueOf(bytes) : new DecimalFormat("0.0").format(size)) + " " + UNITS[unit];
    }

    /**
     * The number with the thousands separator of the current locale, e.g. "1,234,567".
     */
    public static String groupByThousands(long n) {
        return NumberFormat.getIntegerInstance().format(n);
    }
}
