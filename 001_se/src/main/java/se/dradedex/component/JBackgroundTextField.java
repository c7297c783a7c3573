/*
 * Paints a hint string in the inactive text colour over the field while it is empty. A single
 * consumer can be called for every kind of document change.
 */
package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.function.Consumer;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that shows a faint background text, such as a hint or a default value, while it
 * is empty.
 */
public class JBackgroundTextField extends JTextField {

    private String backgroundText;

    public JBackgroundTextField(int columns) {
        super(columns);
    }

    public void setBackgroundText(String backgroundText) {
        this.backgroundText = backgroundText;
        repaint();
    }

    /**
     * Calls the consumer on every change of the text.
     */
    public void onChange(Consumer<DocumentEvent> consumer) {
        // The listener is added to the document the field holds now, so a document set later with
        // setDocument does not get it.
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                consumer.accept(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                consumer.accept(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Attribute changes are passed on as well, so the consumer can run even when the
                // text stays the same.
                consumer.accept(e);
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The hint is drawn after the normal painting, and only while the document has no
        // characters.
        if (backgroundText != null && getDocument().getLength() == 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(UIManager.getColor("textInactiveText"));
            g2.setFont(getFont());
            Insets in = getInsets();
            FontMetrics fm = g2.getFontMetrics();
            // Centres one line vertically inside the insets and then moves down by the ascent to
            // reach the baseline. Example: height 24, insets 3 and 3, line height 16, ascent 12
            // gives 3 + (24 − 6 − 16) / 2 + 12 = 16.
            int y = in.top + (getHeight() - in.top - in.bottom - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(backgroundText, in.left, y);
            g2.dispose();
        }
    }
}
