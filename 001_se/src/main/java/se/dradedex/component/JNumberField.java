/*
 * A right-aligned text field whose document filter strips everything but the digits 0–9 from each
 * insert or replace. This covers typing, pasting and setText. Nothing limits the range, and the
 * text may be empty.
 */
package se.dradedex.component;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that takes digits only (typed or pasted; other characters are dropped), for whole
 * numbers such as port numbers.
 */
public class JNumberField extends JTextField {

    public JNumberField(int columns) {
        super(columns);
        setHorizontalAlignment(RIGHT);
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                super.insertString(fb, offset, digits(text), attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                super.replace(fb, offset, length, digits(text), attrs);
            }
        });
    }

    private static String digits(String text) {
        // A null is passed on unchanged. For example, "80 80-x" becomes "8080".
        return text == null ? null : text.replaceAll("[^0-9]", "");
    }
}
