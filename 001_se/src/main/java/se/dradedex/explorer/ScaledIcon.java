/*
 * Recomputes the size from the component's current preferred size on every call, so the painted
 * size and the reported width and height always agree, with nothing stored between calls.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An image icon drawn scaled to fit the preferred size of a component, keeping its proportions.
 * The size follows the component, so a thumbnail needs no reload when the zoom changes.
 */
public class ScaledIcon implements Icon {

    private final ImageIcon icon;
    private final Component box;

    public ScaledIcon(ImageIcon icon, Component box) {
        this.icon = icon;
        this.box = box;
    }

    private Dimension getSize() {
        // A missing image or one without positive sides yields 0 by 0, which paintIcon skips.
        if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return new Dimension(0, 0);
        }
        Dimension b = box.getPreferredSize();
        // The smaller ratio makes the image fit both sides: a 200 by 100 box and a 400 by 100
        // image give min(0.5, 1) = 0.5, so 200 by 50.
        double f = Math.min(b.width / (double) icon.getIconWidth(), b.height / (double) icon.getIconHeight());
        // The floor of 1 keeps a very small scale from rounding a side to zero.
        return new Dimension(Math.max(1, (int) Math.round(icon.getIconWidth() * f)),
                Math.max(1, (int) Math.round(icon.getIconHeight() * f)));
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Dimension d = getSize();
        if (d.width > 0) {
            // Drawing on a copy keeps the interpolation hint out of the caller's graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(icon.getImage(), x, y, d.width, d.height, c);
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return getSize().width;
    }

    @Override
    public int getIconHeight() {
        return getSize().height;
    }
}
