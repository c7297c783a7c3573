package se.dradedex.tags;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds elements in HTML or XML-like text without building a document tree, so the text around
 * them may be anything.
 */
public class Elements {

    /** An attribute: name="value", name='value' or name=value. */
    private static final String ATTRIBUTE = "([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>/=]+))";
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(ATTRIBUTE);

    private Elements() {
    }

    /** Removes every {@code <!-- -->} comment. */
    public static String stripComments(String text) {
        return text.replaceAll("(?s)<!--.*?-->", "");
    }

    /**
     * Returns the first element of the given name anywhere in the text, or null if there is none.
     * Elements of the same name inside it are matched with their own end tags.
     *
     * @param caseSensitive false to match the name in any case
     * @throws ElementException if the element has no end tag
     */
    public static Element getElementByName(String name, String text, boolean caseSensitive) throws ElementException {
        int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
        Matcher start = Pattern.compile("<(" + Pattern.quote(name) + ")((?:\\s+" + ATTRIBUTE + ")*)\\s*(/?)>", flags).matcher(text);
        if (!start.find()) {
            return null;
        }
        Map<String, String> attributes = parseAttributes(start.group(2));
        if (!start.group(start.groupCount()).isEmpty()) {
            return new Element(start.group(1), attributes, new Section(""), new Section(text.substring(start.end())));
        }
        Matcher tag = Pattern.compile("<(/?)" + Pattern.quote(name) + "(?=[\\s/>])", flags).matcher(text);
        tag.region(start.end(), text.length());
        int depth = 1;
        while (tag.find()) {
            int gt = text.indexOf('>', tag.end());
            if (gt < 0) {
                break;
            }
            if (!tag.group(1).isEmpty()) {
                if (--depth == 0) {
                    return new Element(start.group(1), attributes, new Section(text.substring(start.end(), tag.start())),
                            new Section(text.substring(gt + 1)));
                }
            } else if (text.charAt(gt - 1) != '/') {
                depth++;
            }
        }
        throw new ElementException("Missing </" + name + "> for <" + start.group(1) + "> at line " + lineOf(text, start.start()));
    }

    /** Reads the attributes of a start tag, e.g. {@code a="1" b='2'}, in the order written. */
    public static Map<String, String> parseAttributes(String text) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher m = ATTRIBUTE_PATTERN.matcher(text);
        while (m.find()) {
            attributes.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
        }
        return attributes;
    }

    /** The 1-based line number of an offset in the text. */
    public static int lineOf(String text, int offset) {
        int line = 1;
        for (int i = text.indexOf('\n'); i >= 0 && i < offset; i = text.indexOf('\n', i + 1)) {
            line++;
        }
        return line;
    }
}
