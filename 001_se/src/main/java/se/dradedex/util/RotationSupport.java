package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the EXIF orientation tag of JPEG files, and turns images upright by it. The tag
 * is changed in place (two bytes of the file), so the rest of the file stays as it is.
 */
public class RotationSupport {

    private static final int ORIENTATION_TAG = 0x0112;

    /**
     * The value of the orientation tag of a JPEG file (normally 1 to 8).
     *
     * @throws IOException if the file is no JPEG file, can't be read or has no orientation tag
     */
    public static int getOrientation(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            Boolean motorola = seekOrientation(raf);
            if (motorola == null) {
                throw new IOException("No orientation tag in " + file);
            }
            return readShort(raf, motorola);
        }
    }

    /**
     * Sets the orientation tag of a JPEG file, e.g. to 1 after the pixels have been turned.
     *
     * @throws IOException if the file is no JPEG file with an orientation tag, or can't be written
     */
    public static void setOrientation(int orientation, File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            Boolean motorola = seekOrientation(raf);
            if (motorola == null) {
                throw new IOException("No orientation tag in " + file);
            }
            raf.writeShort(motorola ? orientation : Short.reverseBytes((short) orientation));
        }
    }

    /**
     * Turns the image upright by the orientation tag of the file it was read from. Without a
     * readable tag the image is returned as it is.
     */
    public static BufferedImage adjustOrientation(BufferedImage bi, File file) {
        try {
            return adjustOrientation(bi, getOrientation(file));
        } catch (IOException ex) {
            return bi;
        }
    }

    public static BufferedImage adjustOrientation(BufferedImage bi, Orientation orientation) {
        return orientation == null ? bi : adjustOrientation(bi, orientation.getValue());
    }

    /**
     * Turns the image upright by an EXIF orientation value. For 1 or an unknown value the image
     * itself is returned, otherwise a new image of the same color model.
     */
    public static BufferedImage adjustOrientation(BufferedImage bi, int orientation) {
        int w = bi.getWidth(), h = bi.getHeight();
        AffineTransform t;
        switch (orientation) {
            case 2: t = new AffineTransform(-1, 0, 0, 1, w, 0); break;
            case 3: t = new AffineTransform(-1, 0, 0, -1, w, h); break;
            case 4: t = new AffineTransform(1, 0, 0, -1, 0, h); break;
            case 5: t = new AffineTransform(0, 1, 1, 0, 0, 0); break;
            case 6: t = new AffineTransform(0, 1, -1, 0, h, 0); break;
            case 7: t = new AffineTransform(0, -1, -1, 0, h, w); break;
            case 8: t = new AffineTransform(0, -1, 1, 0, 0, w); break;
            default: return bi;
        }
        boolean rotated = orientation >= 5;
        ColorModel cm = bi.getColorModel();
        BufferedImage result = new BufferedImage(cm, cm.createCompatibleWritableRaster(rotated ? h : w, rotated ? w : h),
                cm.isAlphaPremultiplied(), null);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(bi, t, null);
        g.dispose();
        return result;
    }

    /**
     * Draws an image, such as an icon's, into a new ARGB image of the given size.
     */
    protected static BufferedImage createBufferedImage(Image image, int width, int height) {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * Walks the JPEG markers to the EXIF block and its first directory, and leaves the file
     * pointer on the orientation value. Returns the byte order (true for big-endian), or null if
     * there is no orientation tag.
     */
    private static Boolean seekOrientation(RandomAccessFile raf) throws IOException {
        if (raf.length() < 4 || raf.readUnsignedShort() != 0xFFD8) {
            throw new IOException("Not a JPEG file");
        }
        while (raf.getFilePointer() + 4 <= raf.length()) {
            int marker = raf.readUnsignedShort();
            // The metadata segments all come before the image data (SOS) starts
            if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                return null;
            }
            int length = raf.readUnsignedShort();
            long next = raf.getFilePointer() + length - 2;
            if (marker == 0xFFE1 && length > 16) {
                byte[] header = new byte[6];
                raf.readFully(header);
                if ("Exif\0\0".equals(new String(header, StandardCharsets.ISO_8859_1))) {
                    long tiff = raf.getFilePointer();
                    boolean motorola = raf.readUnsignedShort() == 0x4D4D;
                    raf.skipBytes(2);
                    int ifd0 = motorola ? raf.readInt() : Integer.reverseBytes(raf.readInt());
                    raf.seek(tiff + (ifd0 & 0xFFFFFFFFL));
                    int entries = readShort(raf, motorola);
                    for (int i = 0; i < entries; i++) {
                        long entry = raf.getFilePointer();
                        if (readShort(raf, motorola) == ORIENTATION_TAG) {
                            raf.seek(entry + 8);
                            return motorola;
                        }
                        raf.seek(entry + 12);
                    }
                    return null;
                }
            }
            raf.seek(next);
        }
        return null;
    }

    private static int readShort(RandomAccessFile raf, boolean motorola) throws IOException {
        int v = raf.readUnsignedShort();
        return motorola ? v : Short.reverseBytes((short) v) & 0xFFFF;
    }
}
