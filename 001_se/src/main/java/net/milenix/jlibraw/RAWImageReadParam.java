package net.milenix.jlibraw;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Objects;

import javax.imageio.ImageReadParam;

/**
 * Read settings of a camera RAW image. Kept per image and album wide, and compared to tell
 * whether an image's settings changed.
 */
public class RAWImageReadParam extends ImageReadParam implements Cloneable {

    public RAWImageReadParam() {
    }

    @Override
    public Object clone() {
        try {
            RAWImageReadParam p = (RAWImageReadParam) super.clone();
            if (sourceRegion != null) {
                p.sourceRegion = new Rectangle(sourceRegion);
            }
            if (destinationOffset != null) {
                p.destinationOffset = new Point(destinationOffset);
            }
            return p;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        RAWImageReadParam p = (RAWImageReadParam) o;
        return Objects.equals(sourceRegion, p.sourceRegion)
                && sourceXSubsampling == p.sourceXSubsampling && sourceYSubsampling == p.sourceYSubsampling
                && subsamplingXOffset == p.subsamplingXOffset && subsamplingYOffset == p.subsamplingYOffset
                && Arrays.equals(sourceBands, p.sourceBands) && Arrays.equals(destinationBands, p.destinationBands)
                && Objects.equals(destinationOffset, p.destinationOffset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceRegion, sourceXSubsampling, sourceYSubsampling, destinationOffset);
    }
}
