package se.dradedex.milenix.scaling;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

/**
 * Scales images for the album. The scaling methods, by name:
 * <ul>
 * <li>ScaleFast: one bilinear step</li>
 * <li>ScaleMedium: bilinear steps of at most a halving each, which keeps fine detail from
 * aliasing</li>
 * <li>ScaleSmooth: a CustomScaler of the chosen type</li>
 * </ul>
 * Images whose colour space is not sRGB (read without applying their profile) are scaled on their
 * raster, so their values are kept for the later profile conversion. Other images are scaled
 * through Java2D drawing when accelerated scaling is on, which the graphics pipeline may do in
 * hardware.
 */
public abstract class ImageScaler {

    private static final String[] NAMES = {"ScaleFast", "ScaleMedium", "ScaleSmooth"};

    protected final boolean accelerated;

    protected ImageScaler(boolean accelerated) {
        this.accelerated = accelerated;
    }

    /**
     * The names of the scaling methods, fastest first.
     */
    public static String[] getScalerNames() {
        return NAMES.clone();
    }

    /**
     * The scaler of a method name. Unknown names give the medium scaler.
     *
     * @param method one of getScalerNames()
     * @param accelerated whether Java2D drawing may be used
     * @param smoothType the kind of CustomScaler used for ScaleSmooth
     */
    public static ImageScaler getScaler(String method, boolean accelerated, CustomScaler.Type smoothType) {
        if ("ScaleSmooth".equals(method)) {
            return new CustomScaler(smoothType != null ? smoothType : CustomScaler.Type.STANDARD, accelerated);
        }
        boolean fast = "ScaleFast".equals(method);
        return new ImageScaler(accelerated) {
            @Override
            public BufferedImage scale(Image image, int width, int height) {
                BufferedImage src = toBufferedImage(image);
                return fast ? step(src, width, height, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                        : progressive(src, width, height, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }
        };
    }

    /**
     * Scales the image to exactly the given size.
     */
    public abstract BufferedImage scale(Image image, int width, int height);

    protected static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * Halves the image with the interpolation until one more step reaches the target size.
     */
    protected BufferedImage progressive(BufferedImage src, int width, int height, Object interpolation) {
        while (src.getWidth() / 2 >= width && src.getHeight() / 2 >= height) {
            src = step(src, src.getWidth() / 2, src.getHeight() / 2, interpolation);
        }
        return step(src, width, height, interpolation);
    }

    /**
     * One scaling step with the given interpolation hint value.
     */
    protected BufferedImage step(BufferedImage src, int width, int height, Object interpolation) {
        if (src.getWidth() == width && src.getHeight() == height) {
            return src;
        }
        if (accelerated && src.getColorModel().getColorSpace().isCS_sRGB()) {
            BufferedImage dst = new BufferedImage(width, height,
                    src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, width, height, null);
            g.dispose();
            return dst;
        }
        int type = interpolation == RenderingHints.VALUE_INTERPOLATION_BICUBIC ? AffineTransformOp.TYPE_BICUBIC
                : interpolation == RenderingHints.VALUE_INTERPOLATION_BILINEAR ? AffineTransformOp.TYPE_BILINEAR
                : AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
        AffineTransformOp op = new AffineTransformOp(AffineTransform.getScaleInstance(
                (double) width / src.getWidth(), (double) height / src.getHeight()), type);
        BufferedImage dst = new BufferedImage(src.getColorModel(), src.getColorModel().createCompatibleWritableRaster(width, height),
                src.isAlphaPremultiplied(), null);
        return op.filter(src, dst);
    }
}
