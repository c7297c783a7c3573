package se.dradedex.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.milenix.util.Parameters;

/**
 * String helpers, among them the string forms of sets and maps that settings are stored in.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * The comma separated items of s, trimmed and in order, e.g. "sea, sun,,sand" gives [sea, sun,
     * sand]. Null gives an empty set. The set may be changed.
     */
    public static Set<String> stringToSet(String s) {
        Set<String> set = new LinkedHashSet<>();
        if (s != null) {
            for (String item : s.split(",")) {
                item = item.trim();
                if (!item.isEmpty()) {
                    set.add(item);
                }
            }
        }
        return set;
    }

    /**
     * The items of the set separated by ", ", the form stringToSet reads.
     */
    public static String setToString(Set<?> set) {
        StringBuilder sb = new StringBuilder();
        for (Object item : set) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * The entries of the map as key=value, separated by commas, e.g. "crf=23,preset=slow". A
     * backslash goes before each backslash, comma and equals sign of keys and values, so that
     * any text can be stored.
     */
    public static String mapToString(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(escape(String.valueOf(e.getKey()))).append('=').append(escape(String.valueOf(e.getValue())));
        }
        return sb.toString();
    }

    /**
     * The parameters in the form of {@link #mapToString}, in their order.
     */
    public static String parametersToString(Parameters parameters) {
        return mapToString(parameters);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace(",", "\\,").replace("=", "\\=");
    }

    /**
     * The first max characters of s, or s itself if it is not longer.
     */
    public static String limit(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * s without the suffix, or s itself if it does not end with it, e.g. stripSuffix("saveToolTip",
     * "ToolTip") gives "save".
     */
    public static String stripSuffix(String s, String suffix) {
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }
}
