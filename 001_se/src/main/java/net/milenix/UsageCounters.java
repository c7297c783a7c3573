package net.milenix;

import java.util.prefs.Preferences;

/**
 * Counters of how often features are used, kept in the user's preferences.
 */
public class UsageCounters {

    private static final Preferences prefs = Preferences.userNodeForPackage(UsageCounters.class).node("usageCounters");

    private UsageCounters() {
    }

    public static synchronized int get(String counter) {
        return prefs.getInt(counter, 0);
    }

    /**
     * Counts one more use and returns the new count.
     */
    public static synchronized int increase(String counter) {
        int count = get(counter) + 1;
        prefs.putInt(counter, count);
        return count;
    }

    public static synchronized void reset(String counter) {
        prefs.remove(counter);
    }
}
