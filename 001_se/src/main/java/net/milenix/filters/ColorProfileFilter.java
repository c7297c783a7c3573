package net.milenix.filters;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

/**
 * Converts an image to sRGB from the colour space of the file it was read from. Images are read
 * without applying their embedded profile, so that scaling and filtering run on the raw values;
 * this filter does the conversion afterwards, on the smaller image.
 */
public class ColorProfileFilter {

    /**
     * Converts the image.
     *
     * @param sourceModel the colour model of the image as it was read; its colour space is the
     * file's embedded profile
     * @param src the image, whose pixel values are in the colour space of sourceModel (its own
     * colour model may say sRGB after scaling)
     * @param dst the image to write to, or null for a new one
     * @return the converted image, or src itself when there is nothing to convert
     */
    public BufferedImage filter(ColorModel sourceModel, BufferedImage src, BufferedImage dst) {
        ColorSpace cs = sourceModel == null ? null : sourceModel.getColorSpace();
        if (cs == null || cs.isCS_sRGB()) {
            return src;
        }
        int w = src.getWidth(), h = src.getHeight();
        boolean alpha = src.getColorModel().hasAlpha();
        BufferedImage in;
        if (src.getColorModel().getColorSpace() == cs) {
            in = src;
        } else if (sourceModel.isCompatibleRaster(src.getRaster())) {
            in = new BufferedImage(sourceModel, src.getRaster(), src.isAlphaPremultiplied(), null);
        } else if (cs.getNumComponents() == 3) {
            // Take the RGB values as they are and read them in the source colour space
            BufferedImage rgb = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
            ComponentColorModel cm = new ComponentColorModel(cs, alpha, false,
                    alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            WritableRaster raster = cm.createCompatibleWritableRaster(w, h);
            int[] px = null;
            for (int y = 0; y < h; y++) {
                // The bands come as R, G, B (and A), the order the component model wants
                px = rgb.getRaster().getPixels(0, y, w, 1, px);
                raster.setPixels(0, y, w, 1, px);
            }
            in = new BufferedImage(cm, raster, false, null);
        } else {
            // A source space of another component count cannot be matched to the pixels
            return src;
        }
        if (dst == null) {
            dst = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        }
        return new ColorConvertOp(null).filter(in, dst);
    }
}
