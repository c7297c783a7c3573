/*
 * Converts between text and Dimension values for a formatted text field. stringToValue parses with
 * one regular expression, and valueToString prints the width, "x" and the height, parsing first
 * when it is given something other than a Dimension.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.DefaultFormatter;

/**
 * Formats a size as "WIDTHxHEIGHT", e.g. "800x600". Reads "800x600", "800 x 600", "800*600" and a
 * single number, which stands for a square ("800" is 800x800). The value is a {@link Dimension}.
 */
public class DimensionFormatter extends DefaultFormatter {

    /**
     * Group 1 is the width and the optional group 2 the height. Separators are x, X, * or ×, with
     * spaces allowed around them.
     */
    private static final Pattern SIZE = Pattern.compile("\\s*(\\d+)\\s*(?:[xX*\u00d7]\\s*(\\d+)\\s*)?");

    public DimensionFormatter() {
        setOverwriteMode(false);
        setValueClass(Dimension.class);
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        Matcher m = text == null ? null : SIZE.matcher(text);
        // Null text, a minus sign or any extra characters fail here, since the whole text must
        // match.
        if (m == null || !m.matches()) {
            throw new ParseException("Not a size: " + text, 0);
        }
        try {
            int w = Integer.parseInt(m.group(1));
            return new Dimension(w, m.group(2) != null ? Integer.parseInt(m.group(2)) : w);
        } catch (NumberFormatException ex) {
            throw new ParseException("Not a size: " + text, 0);
        }
    }

    @Override
    public String valueToString(Object value) throws ParseException {
        if (value == null) {
            return "";
        }
        // Other values are read through their toString, e.g. the string "800" prints as "800x800".
        Dimension d = value instanceof Dimension ? (Dimension) value : (Dimension) stringToValue(value.toString());
        return d.width + "x" + d.height;
    }
}
