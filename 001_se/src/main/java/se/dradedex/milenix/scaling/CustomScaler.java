/*
 * Scales an image to an exact size. STANDARD passes the work to ImageScaler's bicubic halving; the
 * other types use a separable resampler. For each axis, Contributions works out which source
 * pixels feed each destination pixel and with which weights. Rows are filtered into a float
 * buffer, then columns are filtered from that buffer into a raster made by the source colour
 * model, with each band clamped to its bit range.
 */
package se.dradedex.milenix.scaling;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * The smooth scaler. STANDARD scales with bicubic steps of at most a halving each; the other
 * types resample the raster in two passes (rows, then columns) with a filter kernel that is
 * widened by the reduction factor, so every source pixel counts.
 */
public class CustomScaler extends ImageScaler {

    /**
     * The resampling filters.
     */
    public enum Type {
        /**
         * The radius of STANDARD is never read, as scale returns before any Contributions is
         * built.
         */
        STANDARD("Standard", 0),
        LANCZOS("Lanczos", 3),
        MITCHELL("Mitchell", 2),
        CATMULL_ROM("Catmull-Rom", 2),
        BSPLINE("B-spline", 2);

        private final String displayName;
        private final double radius;

        Type(String displayName, double radius) {
            this.displayName = displayName;
            this.radius = radius;
        }

        /**
         * x is a distance in kernel units; the default branch is the B-spline cubic (b=1, c=0),
         * and STANDARD also lands there.
         */
        double weight(double x) {
            x = Math.abs(x);
            switch (this) {
                case LANCZOS:
                    return x < 3 ? sinc(x) * sinc(x / 3) : 0;
                case MITCHELL:
                    return cubic(x, 1.0 / 3, 1.0 / 3);
                case CATMULL_ROM:
                    return cubic(x, 0, 0.5);
                default:
                    return cubic(x, 1, 0);
            }
        }

        /**
         * At 0 the limit 1 is returned, which avoids 0/0.
         */
        private static double sinc(double x) {
            return x == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
        }

        /** The Mitchell-Netravali cubic family */
        private static double cubic(double x, double b, double c) {
            if (x < 1) {
                // Mitchell uses b=c=1/3, Catmull-Rom b=0 and c=0.5, B-spline b=1 and c=0. At x=0
                // Catmull-Rom gives 6/6=1, while B-spline gives (6-2)/6=2/3, which is why B-spline
                // blurs.
                return ((12 - 9 * b - 6 * c) * x * x * x + (-18 + 12 * b + 6 * c) * x * x + (6 - 2 * b)) / 6;
            } else if (x < 2) {
                return ((-b - 6 * c) * x * x * x + (6 * b + 30 * c) * x * x + (-12 * b - 48 * c) * x + (8 * b + 24 * c)) / 6;
            }
            return 0;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    private final Type type;

    public CustomScaler(Type type, boolean accelerated) {
        super(accelerated);
        this.type = type;
    }

    @Override
    public BufferedImage scale(Image image, int width, int height) {
        BufferedImage src = toBufferedImage(image);
        if (type == Type.STANDARD) {
            return progressive(src, width, height, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }
        Raster in = src.getRaster();
        int sw = in.getWidth(), sh = in.getHeight(), bands = in.getNumBands();
        // Pass 1: rows, into floats
        Contributions cx = new Contributions(sw, width);
        // The layout is (y*width+x)*bands+b. For example, 1000 rows scaled to width 100 with 3
        // bands take 300000 floats.
        float[] tmp = new float[width * sh * bands];
        int[] row = null;
        for (int y = 0; y < sh; y++) {
            // The row array is reused; it holds sw*bands interleaved samples.
            row = in.getPixels(0, y, sw, 1, row);
            for (int x = 0; x < width; x++) {
                for (int b = 0; b < bands; b++) {
                    double sum = 0;
                    for (int k = 0; k < cx.index[x].length; k++) {
                        sum += row[cx.index[x][k] * bands + b] * cx.weight[x][k];
                    }
                    // Floats keep the fractions and any negative lobe values until the final
                    // rounding in pass 2.
                    tmp[(y * width + x) * bands + b] = (float) sum;
                }
            }
        }
        // Pass 2: columns, into the image's own raster type
        Contributions cy = new Contributions(sh, height);
        WritableRaster out = src.getColorModel().createCompatibleWritableRaster(width, height);
        int[] max = new int[bands];
        for (int b = 0; b < bands; b++) {
            // The top value is 2^bits-1, e.g. 255 for 8-bit bands.
            max[b] = (1 << out.getSampleModel().getSampleSize(b)) - 1;
        }
        int[] line = new int[width * bands];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int b = 0; b < bands; b++) {
                    double sum = 0;
                    for (int k = 0; k < cy.index[y].length; k++) {
                        sum += tmp[(cy.index[y][k] * width + x) * bands + b] * cy.weight[y][k];
                    }
                    // Lanczos and Catmull-Rom have negative lobes that can overshoot at edges, so
                    // sums are rounded and clamped to 0..max.
                    line[x * bands + b] = (int) Math.max(0, Math.min(max[b], Math.round(sum)));
                }
            }
            out.setPixels(0, y, width, 1, line);
        }
        // The source colour model and premultiplied state are kept, so values are not converted.
        return new BufferedImage(src.getColorModel(), out, src.isAlphaPremultiplied(), null);
    }

    /**
     * The source pixels and their normalised weights for each destination pixel of one axis.
     */
    private class Contributions {
        /**
         * index[i] and weight[i] are parallel arrays for destination pixel i.
         */
        final int[][] index;
        final double[][] weight;

        Contributions(int srcLen, int dstLen) {
            index = new int[dstLen][];
            weight = new double[dstLen][];
            double scale = (double) dstLen / srcLen;
            // When reducing, the kernel is stretched by 1/scale. For 1000 to 250 pixels, scale is
            // 0.25 and the Lanczos support is 3/0.25=12 source pixels on each side.
            double filterScale = Math.min(scale, 1);
            double support = type.radius / filterScale;
            for (int i = 0; i < dstLen; i++) {
                // The pixel centre is mapped back to source coordinates. For i=0 at scale 0.25 the
                // centre is 2, so the window runs from max(0,-10)=0 to ceil(14)=14.
                double center = (i + 0.5) / scale;
                int start = Math.max(0, (int) Math.floor(center - support));
                int end = Math.min(srcLen - 1, (int) Math.ceil(center + support));
                int[] idx = new int[end - start + 1];
                double[] w = new double[idx.length];
                double total = 0;
                for (int j = start; j <= end; j++) {
                    idx[j - start] = j;
                    // Multiplying by filterScale turns source distance back into kernel units.
                    w[j - start] = type.weight((j + 0.5 - center) * filterScale);
                    total += w[j - start];
                }
                // Dividing by the total makes the weights sum to 1, which keeps brightness even
                // where the window is clipped at an edge. A zero total leaves the weights as they
                // are, which avoids dividing by zero.
                for (int k = 0; k < w.length && total != 0; k++) {
                    w[k] /= total;
                }
                index[i] = idx;
                weight[i] = w;
            }
        }
    }
}
