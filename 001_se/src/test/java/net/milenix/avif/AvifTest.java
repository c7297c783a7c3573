/*
 * Round trips of images made here through libavif, both straight through Avif (also of a cropped
 * part of an image) and through the Image I/O plug-in as the program reaches it (FileFilters
 * saving and loading by format), plus the header-only read, the error for a file that is not
 * AVIF, and an XMP title written with the image as the album engine's metadata reader finds it.
 */
package net.milenix.avif;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;

import com.drew.metadata.xmp.XmpDirectory;

import net.milenix.OutputFormat;
import net.milenix.imaging.ImageMetadataReader2;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.util.FileFilters;

class AvifTest {

    @TempDir
    Path dir;

    /** A smooth gradient, opaque or with alpha falling from left to right. */
    private static BufferedImage makeImage(int w, int h, boolean alpha) {
        BufferedImage bi = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bi.setRGB(x, y, (alpha ? 255 - x * 128 / w : 255) << 24 | (x * 255 / w) << 16 | (y * 255 / h) << 8 | 128);
            }
        }
        return bi;
    }

    /** Asserts equal size and a mean channel difference (ARGB) below 4. */
    private static void assertClose(BufferedImage expected, BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        long diff = 0;
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                int p = expected.getRGB(x, y), q = actual.getRGB(x, y);
                for (int s = 0; s < 32; s += 8) {
                    diff += Math.abs((p >>> s & 255) - (q >>> s & 255));
                }
            }
        }
        double mean = diff / (4.0 * expected.getWidth() * expected.getHeight());
        assertTrue(mean < 4, "mean channel difference " + mean);
    }

    @Test
    void writeAndReadThroughAvif() throws Exception {
        assertTrue(SafeAvif.isInitiatedOk(), () -> "libavif: " + Avif.getInitError());
        assertTrue(Avif.getVersion().startsWith("0.11"), Avif.getVersion());
        BufferedImage src = makeImage(64, 48, false);
        AVIFImageWriteParam wp = new AVIFImageWriteParam();
        wp.setCompressionQuality(0.9f);
        byte[] bytes = Avif.write(new IIOImage(src, null, null), wp);
        assertEquals("ftyp", new String(bytes, 4, 4, "ISO-8859-1"));

        IIOImage read = Avif.read(bytes, null, null);
        assertClose(src, (BufferedImage) read.getRenderedImage());
        assertNull(((AVIFMetadata) read.getMetadata()).getXmp());

        // A cropped part of a BGR image, as a read with a source region returns it
        BufferedImage bgr = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
        bgr.createGraphics().drawImage(src, 0, 0, null);
        BufferedImage part = bgr.getSubimage(8, 8, 32, 24);
        assertClose(part, (BufferedImage) Avif.read(Avif.write(new IIOImage(part, null, null), wp), null, null).getRenderedImage());

        // Only the header: no image, but its facts
        File f = dir.resolve("gradient.avif").toFile();
        Files.write(f.toPath(), bytes);
        ImageInfo ii = new ImageInfo();
        assertNull(Avif.read(f, ii, null));
        assertEquals(64, ii.width);
        assertEquals(48, ii.height);
        assertEquals(8, ii.depth);
        assertEquals(0, ii.angle);
    }

    @Test
    void writeAndReadThroughImageIO() throws Exception {
        BufferedImage src = makeImage(40, 30, true);
        File f = dir.resolve("small.avif").toFile();
        FileFilters.saveImage(src, f, OutputFormat.AVIF, new AlbumBean(), null, 0.95f);
        assertEquals("ftyp", new String(Files.readAllBytes(f.toPath()), 4, 4, "ISO-8859-1"));
        assertClose(src, FileFilters.loadImage(f));
    }

    @Test
    void xmpTitleReachesAlbumMetadata() throws Exception {
        AVIFMetadata meta = new AVIFMetadata();
        meta.setXmp(("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title><rdf:Alt>"
                + "<rdf:li xml:lang=\"x-default\">Sunset</rdf:li></rdf:Alt></dc:title></rdf:Description></rdf:RDF></x:xmpmeta>").getBytes("UTF-8"));
        File f = dir.resolve("titled.avif").toFile();
        Files.write(f.toPath(), Avif.write(new IIOImage(makeImage(32, 24, false), null, meta), new AVIFImageWriteParam()));

        XmpDirectory xmp = ImageMetadataReader2.readMetadata(f).getFirstDirectoryOfType(XmpDirectory.class);
        assertEquals("Sunset", xmp.getXmpProperties().get("dc:title[1]"));
    }

    @Test
    void fileThatIsNotAvif() throws Exception {
        File f = dir.resolve("not.avif").toFile();
        ImageIO.write(makeImage(8, 8, false), "png", f);
        DecodeException ex = assertThrows(DecodeException.class, () -> Avif.read(f, null, null));
        assertTrue(ex.getMessage().startsWith("Failed to parse AVIF image"), ex.getMessage());
    }
}
