package se.dradedex.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A SimpleDateFormat that several threads may use at once: formatting and parsing, which keep
 * state in the format's calendar, run one at a time.
 */
public class SafeSimpleDateFormat extends SimpleDateFormat {

    public SafeSimpleDateFormat() {
        super();
    }

    public SafeSimpleDateFormat(String pattern) {
        super(pattern);
    }

    public SafeSimpleDateFormat(String pattern, Locale locale) {
        super(pattern, locale);
    }

    @Override
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        return super.format(date, toAppendTo, pos);
    }

    @Override
    public synchronized Date parse(String text, ParsePosition pos) {
        return super.parse(text, pos);
    }
}
