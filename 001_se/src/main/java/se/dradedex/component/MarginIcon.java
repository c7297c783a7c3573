package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Another icon with an empty margin around it. Being an {@link ImageIcon}, it can also be used
 * where an image is needed (window and tray icons); the image then includes the margin.
 */
public class MarginIcon extends ImageIcon {

    private final Insets margin;
    private final Icon icon;
    private Image image;

    public MarginIcon(int margin, Icon icon) {
        this(new Insets(margin, margin, margin, margin), icon);
    }

    public MarginIcon(Insets margin, Icon icon) {
        this.margin = margin;
        this.icon = icon;
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth() + margin.left + margin.right;
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight() + margin.top + margin.bottom;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        icon.paintIcon(c, g, x + margin.left, y + margin.top);
    }

    /**
     * Rendered once, at normal and double scale for HiDPI screens.
     */
    @Override
    public synchronized Image getImage() {
        if (image == null) {
            image = new BaseMultiResolutionImage(render(1), render(2));
        }
        return image;
    }

    private BufferedImage render(int scale) {
        BufferedImage bi = new BufferedImage(Math.max(1, getIconWidth() * scale), Math.max(1, getIconHeight() * scale),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.scale(scale, scale);
        paintIcon(null, g, 0, 0);
        g.dispose();
        return bi;
    }
}
