package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;

import java.awt.image.BufferedImage;

import se.dradedex.milenix.scaling.ImageScaler;

/**
 * Photo spheres: equirectangular 360 degree panoramas, marked so by their GPano XMP data. Their
 * closeups are shown by a WebGL viewer, which takes textures whose sizes are powers of two.
 */
public class PhotoSphere {

    public static final String NS_GPANO = "http://ns.google.com/photos/1.0/panorama/";

    /** The widest texture made: 8192 pixels, which WebGL implementations take */
    private static final int MAX_WIDTH = 8192;

    private PhotoSphere() {
    }

    /**
     * True if the object is an image whose XMP data says it is an equirectangular panorama.
     */
    public static boolean isPhotoSphere(AlbumObject ao) {
        if (ao.getCategory() != Category.image || ao.getXmpManager() == null) {
            return false;
        }
        try {
            return "equirectangular".equalsIgnoreCase(ao.getXmpManager().getXMPMeta().getPropertyString(NS_GPANO, "ProjectionType"));
        } catch (XMPException ex) {
            return false;
        }
    }

    /**
     * Scales a panorama to the largest power of two width that it has pixels for, at most 8192,
     * and half that height, with the album's scaling method.
     */
    public static BufferedImage scaleToPowerOfTwo(BufferedImage bi, AlbumBean engine) {
        int width = Integer.highestOneBit(Math.min(MAX_WIDTH, Math.max(2, bi.getWidth())));
        int height = width / 2;
        if (bi.getWidth() == width && bi.getHeight() == height) {
            return bi;
        }
        return ImageScaler.getScaler(engine.getScalingMethod(), engine.isAcceleratedScaling(), engine.getSmoothScalingType())
                .scale(bi, width, height);
    }

    /**
     * Sets the GPano pixel fields of the object's XMP data (written with the closeup) to the
     * processed image: scaled from the values the source has, or, where it has none, for a full
     * sphere that the image covers whole.
     */
    public static void addAutoCalculatedFields(AlbumObject ao, BufferedImage bi) throws XMPException {
        XmpManager mgr = ao.getXmpManager();
        if (mgr == null) {
            return;
        }
        XMPMeta meta = mgr.getXMPMeta();
        int w = bi.getWidth(), h = bi.getHeight();
        Integer croppedWidth = meta.getPropertyInteger(NS_GPANO, "CroppedAreaImageWidthPixels");
        double f = croppedWidth != null && croppedWidth > 0 ? (double) w / croppedWidth : 1;
        setScaled(meta, "FullPanoWidthPixels", f, w);
        setScaled(meta, "FullPanoHeightPixels", f, w / 2);
        setScaled(meta, "CroppedAreaLeftPixels", f, 0);
        setScaled(meta, "CroppedAreaTopPixels", f, Math.max(0, (w / 2 - h) / 2));
        meta.setPropertyInteger(NS_GPANO, "CroppedAreaImageWidthPixels", w);
        meta.setPropertyInteger(NS_GPANO, "CroppedAreaImageHeightPixels", h);
    }

    private static void setScaled(XMPMeta meta, String name, double factor, int def) throws XMPException {
        Integer value = meta.getPropertyInteger(NS_GPANO, name);
        meta.setPropertyInteger(NS_GPANO, name, value != null ? (int) Math.round(value * factor) : def);
    }
}
