package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

/**
 * An icon made from an image of double resolution: it takes half the image's size on screen and
 * draws the image into that space, so it is sharp on HiDPI ("retina") screens.
 */
public class RetinaIcon extends ImageIcon {

    public RetinaIcon(Image image) {
        super(image);
    }

    @Override
    public int getIconWidth() {
        return (super.getIconWidth() + 1) / 2;
    }

    @Override
    public int getIconHeight() {
        return (super.getIconHeight() + 1) / 2;
    }

    @Override
    public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(getImage(), x, y, getIconWidth(), getIconHeight(), getImageObserver() != null ? getImageObserver() : c);
        g2.dispose();
    }
}
