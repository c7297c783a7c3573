/*
 * Tells the operating system apart by the start of the lower-cased os.name system property, which
 * is read once when the class loads.
 */
package se.dradedex.util;

import java.util.Locale;

/**
 * Tells which operating system the program runs on.
 */
public class Platform {

    /**
     * Locale.ROOT keeps the lower-casing the same whatever the default locale is.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private Platform() {
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMac() {
        return OS.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS.startsWith("linux");
    }
}
