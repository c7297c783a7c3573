package se.dradedex.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

/**
 * Image scaling and copying helpers.
 */
public class GraphicsUtilities {

    private GraphicsUtilities() {
    }

    /**
     * A copy of the image with its own raster, of the same type and color model. A sub image
     * gives a standalone image of the sub image's size.
     */
    public static BufferedImage duplicate(BufferedImage img) {
        ColorModel cm = img.getColorModel();
        WritableRaster raster = img.getRaster().createCompatibleWritableRaster(img.getWidth(), img.getHeight());
        img.copyData(raster);
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }

    /**
     * The largest size of the same proportions as width x height that fits within the bounds.
     * Smaller images are scaled up.
     */
    public static Dimension fitWithinBounds(int width, int height, Dimension bounds) {
        if (width <= 0 || height <= 0) {
            return new Dimension(width, height);
        }
        if ((long) width * bounds.height > (long) height * bounds.width) {
            return new Dimension(bounds.width, Math.max(1, (int) Math.round((double) height * bounds.width / width)));
        }
        return new Dimension(Math.max(1, (int) Math.round((double) width * bounds.height / height)), bounds.height);
    }

    /**
     * The image scaled to the given size with the interpolation hint (RenderingHints.VALUE_INTERPOLATION_*).
     * With progressiveBilinear, shrinking is done in steps of at most half the size, which gives
     * better quality than one step for bilinear and bicubic hints.
     */
    public static BufferedImage getFasterScaledInstance(BufferedImage img, int targetWidth, int targetHeight,
            Object hint, boolean progressiveBilinear) {
        int type = img.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage ret = img;
        int w = progressiveBilinear ? img.getWidth() : targetWidth;
        int h = progressiveBilinear ? img.getHeight() : targetHeight;
        do {
            if (progressiveBilinear) {
                w = w > targetWidth ? Math.max(w / 2, targetWidth) : targetWidth;
                h = h > targetHeight ? Math.max(h / 2, targetHeight) : targetHeight;
            }
            BufferedImage tmp = new BufferedImage(w, h, type);
            Graphics2D g2 = tmp.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
            g2.drawImage(ret, 0, 0, w, h, null);
            g2.dispose();
            ret = tmp;
        } while (w != targetWidth || h != targetHeight);
        return ret;
    }

    /**
     * The scale of the screen the component is shown on, e.g. 2.0 on a HiDPI screen at 200%, or
     * 1.0 if it is not shown.
     */
    public static double getHiDPIScale(Component c) {
        GraphicsConfiguration gc = c.getGraphicsConfiguration();
        return gc != null ? gc.getDefaultTransform().getScaleX() : 1.0;
    }
}
