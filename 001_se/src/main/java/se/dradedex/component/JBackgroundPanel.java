/*
 * Draws an optional image centred behind the children. It is shrunk to fit inside the panel's
 * insets and the image border's insets, but it is never enlarged. The border is then painted
 * around the drawn image.
 */
package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A panel that shows an image behind its children, scaled down to fit and centred. An image border
 * keeps a margin around the image and is painted around it.
 */
public class JBackgroundPanel extends JPanel {

    private Image backgroundImage;
    private Border imageBorder;

    public void setBackgroundImage(Image backgroundImage) {
        this.backgroundImage = backgroundImage;
        repaint();
    }

    public void setImageBorder(Border imageBorder) {
        this.imageBorder = imageBorder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int iw = backgroundImage != null ? backgroundImage.getWidth(this) : -1;
        int ih = backgroundImage != null ? backgroundImage.getHeight(this) : -1;
        // Nothing is drawn while there is no image or its size is still unknown, which the getters
        // report as -1.
        if (iw <= 0 || ih <= 0) {
            return;
        }
        Insets in = getInsets();
        Insets bi = imageBorder != null ? imageBorder.getBorderInsets(this) : new Insets(0, 0, 0, 0);
        int aw = getWidth() - in.left - in.right - bi.left - bi.right;
        int ah = getHeight() - in.top - in.bottom - bi.top - bi.bottom;
        if (aw <= 0 || ah <= 0) {
            return;
        }
        // The scale is capped at 1. Example: a 400×200 image in 200×200 space gives min(0.5, 1.0)
        // = 0.5, so it is drawn at 200×100 with a top offset of 50.
        double scale = Math.min(1.0, Math.min((double) aw / iw, (double) ah / ih));
        int w = (int) Math.round(iw * scale);
        int h = (int) Math.round(ih * scale);
        int x = in.left + bi.left + (aw - w) / 2;
        int y = in.top + bi.top + (ah - h) / 2;
        g.drawImage(backgroundImage, x, y, w, h, this);
        if (imageBorder != null) {
            // The border surrounds the image rather than the panel, so its box is grown outward by
            // the border's own insets.
            imageBorder.paintBorder(this, g, x - bi.left, y - bi.top, w + bi.left + bi.right, h + bi.top + bi.bottom);
        }
    }
}
