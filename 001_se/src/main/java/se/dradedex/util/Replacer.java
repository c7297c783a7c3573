package se.dradedex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces many strings in one pass over a text. Replaced text is not looked at again, so pairs
 * may swap strings (a to b and b to a). Where several strings match at the same place, the
 * longest wins, so "#333333" is replaced as a whole rather than as "#333" followed by "333".
 */
public class Replacer {

    /** The strings to replace, by first character */
    private final Map<Character, List<String>> byFirstChar = new HashMap<>();
    private final Map<String, String> replacements = new HashMap<>();

    /**
     * Adds a replacement. Adding the same string again changes its replacement. Empty strings are
     * ignored.
     */
    public void add(String from, String to) {
        if (from.isEmpty()) {
            return;
        }
        if (replacements.put(from, to) == null) {
            byFirstChar.computeIfAbsent(from.charAt(0), c -> new ArrayList<>()).add(from);
        }
    }

    public String replace(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            String match = null;
            List<String> candidates = byFirstChar.get(text.charAt(i));
            if (candidates != null) {
                for (String from : candidates) {
                    if ((match == null || from.length() > match.length()) && text.startsWith(from, i)) {
                        match = from;
                    }
                }
            }
            if (match != null) {
                out.append(replacements.get(match));
                i += match.length();
            } else {
                out.append(text.charAt(i++));
            }
        }
        return out.toString();
    }
}
