package se.dradedex.explorer;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Presses a mark, such as a folder, play or excluded symbol, onto the middle of an image area.
 * The mark is shrunk to fit the area when needed, never enlarged.
 */
public class Stamp {

    private Stamp() {
    }

    /**
     * Presses the stamp over comp, painting with g, the graphics of comp's parent.
     */
    public static void press(JComponent comp, Graphics g, Image stamp) {
        press(comp, g, stamp, 1f);
    }

    /**
     * Presses the stamp over comp with the given opacity (0 to 1).
     */
    public static void press(JComponent comp, Graphics g, Image stamp, float alpha) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        draw(g2, comp.getBounds(), stamp);
        g2.dispose();
    }

    /**
     * Presses the stamp onto the image itself.
     */
    public static void press(BufferedImage image, Image stamp) {
        Graphics2D g2 = image.createGraphics();
        draw(g2, new Rectangle(0, 0, image.getWidth(), image.getHeight()), stamp);
        g2.dispose();
    }

    private static void draw(Graphics2D g, Rectangle area, Image stamp) {
        int w = stamp.getWidth(null), h = stamp.getHeight(null);
        if (w <= 0 || h <= 0 || area.width <= 0 || area.height <= 0) {
            return;
        }
        double f = Math.min(1.0, Math.min(area.width / (double) w, area.height / (double) h));
        int sw = (int) Math.round(w * f), sh = (int) Math.round(h * f);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(stamp, area.x + (area.width - sw) / 2, area.y + (area.height - sh) / 2, sw, sh, null);
    }
}
