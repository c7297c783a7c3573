package net.milenix.imaging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.milenix.image.ImageMetadata;

import org.apache.commons.imaging.Imaging;

import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;

/**
 * Commons Imaging helpers, extended to the formats it cannot read: for those the XMP packet is
 * taken from an ImageIO reader whose metadata carries it (such as the AVIF plug-in's).
 */
public class Imaging2 {

    private Imaging2() {
    }

    /**
     * The XMP packet of an image file as XML, or null if the file has none.
     *
     * @throws IOException if the file can't be read or its format is unknown
     */
    public static String getXmpXml(File file) throws IOException {
        IOException failure;
        try {
            return Imaging.getXmpXml(file);
        } catch (IOException ex) {
            failure = ex;
        } catch (IllegalArgumentException ex) {
            // An extension Commons Imaging doesn't know, such as .avif
            failure = new IOException(ex);
        }
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis != null) {
                Iterator<ImageReader> it = FileFilters.getImageReaders(IO.extensionOf(file), iis);
                while (it.hasNext()) {
                    ImageReader reader = it.next();
                    try {
                        reader.setInput(iis, true, false);
                        IIOMetadata meta = reader.getImageMetadata(0);
                        if (meta instanceof ImageMetadata) {
                            byte[] xmp = ((ImageMetadata) meta).getXmp();
                            return xmp != null ? new String(xmp, StandardCharsets.UTF_8) : null;
                        }
                    } catch (IOException | RuntimeException ex) {
                        // try the next reader
                    } finally {
                        reader.dispose();
                    }
                    iis.seek(0);
                }
            }
        }
        throw failure;
    }
}
