/*
 * Holds one colour and paints it as a rounded swatch. The colour can change through a chooser
 * dialog opened by a click, through setColor, or through an optional text field. Every change goes
 * through setColor(Color), which repaints and fires "color". When a field is given, a listener on
 * that property writes the new hex into it. Enter and loss of focus in the field parse its text
 * back, so the field and the swatch stay in step whichever side changed.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A colour swatch; a click opens a colour chooser. An optional text field shows the colour as
 * #RRGGBB and sets it when edited. Changes are reported as the bound property "color".
 */
public class JColorSelector extends JComponent {

    /**
     * Starts as white, so an attached field starts with "#ffffff".
     */
    protected Color color = Color.white;
    private String title;
    private final JTextField textComponent;

    public JColorSelector() {
        this(null, null);
    }

    public JColorSelector(String title) {
        this(title, null);
    }

    public JColorSelector(JTextField comp) {
        this(null, comp);
    }

    public JColorSelector(String title, JTextField comp) {
        this.title = title;
        this.textComponent = comp;
        setPreferredSize(new Dimension(32, 20));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) {
                    // The chooser opens at the current colour and offers transparency only for
                    // JAlphaColorSelector instances; on cancel it returns null and the colour
                    // stays.
                    Color c = JColorChooser.showDialog(JColorSelector.this, JColorSelector.this.title, color,
                            JColorSelector.this instanceof JAlphaColorSelector);
                    if (c != null) {
                        setColor(c);
                    }
                }
            }
        });
        if (comp != null) {
            comp.setText(getHTMLColor());
            comp.addActionListener(e -> setColorFromText());
            comp.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    setColorFromText();
                }
            });
            // The field follows every change, whichever way the colour was set.
            addPropertyChangeListener("color", pce -> {
                if (!comp.getText().equalsIgnoreCase(getHTMLColor())) {
                    comp.setText(getHTMLColor());
                }
            });
        }
    }

    private void setColorFromText() {
        try {
            // Text is trimmed first; an empty field leaves the colour as it is, because
            // setColor(String) ignores empty text.
            setColor(textComponent.getText().trim());
        } catch (IllegalArgumentException ex) {
            // Not a colour: the field is reset to the current one
            textComponent.setText(getHTMLColor());
        }
    }

    public JTextField getTextComponent() {
        return textComponent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        Color oldColor = this.color;
        this.color = color;
        repaint();
        // No event fires when the new colour equals the old one, and Color equality includes
        // alpha.
        firePropertyChange("color", oldColor, color);
    }

    /**
     * Takes "#RRGGBB" or "RRGGBB"; an empty string or null leaves the colour unchanged.
     * @throws IllegalArgumentException if the text is no such colour
     */
    public void setColor(String htmlColor) {
        if (htmlColor != null && htmlColor.length() > 0) {
            // A missing '#' is added, so "00ff80" and "#00ff80" give the same colour.
            setColor(fromHexValue(htmlColor.charAt(0) == '#' ? htmlColor : '#' + htmlColor));
        }
    }

    public String getHTMLColor() {
        return toHexValue(color);
    }

    protected static String toHexValue(Color c) {
        // Only the low 24 bits are kept, so alpha is dropped: a half-transparent red gives
        // "#ff0000". The digits are lower case and padded to six.
        return String.format("#%06x", c.getRGB() & 0xFFFFFF);
    }

    protected static Color fromHexValue(String hexColor) {
        try {
            // Everything after the first character is parsed as hex, and parse errors become
            // IllegalArgumentException; Color(int) always builds an opaque colour.
            return new Color(Integer.parseInt(hexColor.substring(1), 16));
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Cannot convert '" + hexColor + "' to a Color");
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // One less than the size, so the outline along the right and bottom edges stays inside the
        // component.
        int w = getWidth() - 1;
        int h = getHeight() - 1;
        // Disabled, the colour is shown faded
        g2.setColor(isEnabled() ? color : new Color(color.getRed(), color.getGreen(), color.getBlue(), 80));
        // When disabled, the fill uses alpha 80 of 255.
        g2.fillRoundRect(0, 0, w, h, 8, 8);
        g2.setColor(isEnabled() ? UIManager.getColor("controlDkShadow") : UIManager.getColor("controlShadow"));
        g2.drawRoundRect(0, 0, w, h, 8, 8);
        g2.dispose();
    }
}
