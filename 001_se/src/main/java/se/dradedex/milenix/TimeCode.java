package se.dradedex.milenix;

import java.io.Serializable;
import java.util.Locale;

/**
 * A position in or length of a video, in milliseconds. A bean, so it can be stored with the
 * properties of an album object.
 */
public class TimeCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private long millis;

    public TimeCode() {
    }

    public TimeCode(long millis) {
        this.millis = millis;
    }

    public static TimeCode fromMillis(long millis) {
        return new TimeCode(millis);
    }

    /**
     * Parses "[[h:]m:]s[.fraction]", as ffmpeg prints times. Returns null for text that is no
     * time.
     */
    public static TimeCode parse(String s) {
        try {
            double total = 0;
            for (String part : s.trim().split(":")) {
                total = total * 60 + Double.parseDouble(part);
            }
            return new TimeCode(Math.round(total * 1000));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public long asMillis() {
        return millis;
    }

    public long getMillis() {
        return millis;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }

    /**
     * The time as "h:mm:ss" or "m:ss", e.g. "1:05" for 65 seconds.
     */
    public String toShortString() {
        long s = millis / 1000;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * The time as "hh:mm:ss.mmm", the form ffmpeg takes.
     */
    public String toFfmpegString() {
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }

    /**
     * The time in seconds with at most one decimal, e.g. "65.4".
     */
    @Override
    public String toString() {
        return millis % 1000 / 100 == 0 ? String.valueOf(millis / 1000) : String.format(Locale.ROOT, "%.1f", millis / 1000.0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeCode && ((TimeCode) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }
}
