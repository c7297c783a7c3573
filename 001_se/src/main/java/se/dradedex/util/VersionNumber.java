/*
 * A comparable version such as "25.0.3", "26" or "18.3b4". The text is split into runs of digits
 * and runs of letters; any other character only separates them. Runs are compared in order:
 * numbers by value, letter runs alphabetically ignoring case. A missing number counts as 0, so
 * "18.3" equals "18.3.0", while a letter run marks a pre-release, which sorts before a number or
 * the end: "18.3b4" < "18.3" < "18.3.1", and "26-ea" < "26".
 */
package se.dradedex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionNumber implements Comparable<VersionNumber> {

    private static final Pattern PART = Pattern.compile("\\d+|\\p{L}+");

    private final String version;
    private final List<String> parts = new ArrayList<>();

    public VersionNumber(String version) {
        this.version = version;
        Matcher m = PART.matcher(version);
        while (m.find()) {
            parts.add(m.group());
        }
    }

    @Override
    public int compareTo(VersionNumber other) {
        for (int i = 0, n = Math.max(parts.size(), other.parts.size()); i < n; i++) {
            String a = i < parts.size() ? parts.get(i) : null;
            String b = i < other.parts.size() ? other.parts.get(i) : null;
            boolean aNum = a == null || Character.isDigit(a.charAt(0));
            boolean bNum = b == null || Character.isDigit(b.charAt(0));
            int c;
            if (aNum && bNum) {
                c = Long.compare(a == null ? 0 : Long.parseLong(a), b == null ? 0 : Long.parseLong(b));
            } else if (aNum) {
                c = 1;    // a release or higher number beats b's pre-release letters
            } else if (bNum) {
                c = -1;
            } else {
                c = a.compareToIgnoreCase(b);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * The version as it was given.
     */
    @Override
    public String toString() {
        return version;
    }
}
