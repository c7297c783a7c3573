package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JTextField;

/**
 * A text field with an icon inside its left edge, e.g. a magnifier for a search field.
 */
public class JIconTextField extends JTextField {

    private Icon icon;
    private Insets plainMargin;

    public JIconTextField(int columns) {
        super(columns);
    }

    public void setIcon(Icon icon) {
        if (plainMargin == null) {
            plainMargin = getMargin();
        }
        this.icon = icon;
        int w = icon != null ? icon.getIconWidth() + 4 : 0;
        setMargin(new Insets(plainMargin.top, plainMargin.left + w, plainMargin.bottom, plainMargin.right));
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (icon != null) {
            // The icon sits in the room the widened left margin made
            int x = getInsets().left - icon.getIconWidth() - 2;
            icon.paintIcon(this, g, x, (getHeight() - icon.getIconHeight()) / 2);
        }
    }
}
