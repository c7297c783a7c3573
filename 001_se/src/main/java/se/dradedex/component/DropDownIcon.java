/*
 * Paints a filled triangle pointing down, 8 by 4 pixels, in the component's foreground colour, or
 * in a look-and-feel colour when there is no component or it is disabled.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A small arrow pointing down, in the colour of the component's text, as on drop-down buttons.
 */
public class DropDownIcon implements Icon {

    private static final int WIDTH = 8;
    private static final int HEIGHT = 4;

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The work is done on a copy of the graphics, so the antialiasing hint and colour do not
        // stay on the caller's context.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (c == null) {
            g2.setColor(UIManager.getColor("controlText"));
        } else {
            g2.setColor(c.isEnabled() ? c.getForeground() : UIManager.getColor("textInactiveText"));
        }
        // Corners are (x, y), (x + 8, y) and the tip (x + 4, y + 4), so the tip sits in the middle
        // of the width.
        g2.fillPolygon(new int[] {x, x + WIDTH, x + WIDTH / 2}, new int[] {y, y, y + HEIGHT}, 3);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return WIDTH;
    }

    @Override
    public int getIconHeight() {
        return HEIGHT;
    }
}
