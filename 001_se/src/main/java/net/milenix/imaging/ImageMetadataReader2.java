package net.milenix.imaging;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.imaging.heif.HeifMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.file.FileSystemMetadataReader;
import com.drew.metadata.xmp.XmpReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads image metadata with metadata-extractor, adding the AVIF files that its file type detection
 * does not know: they are HEIF files (ISO base media) with an "avif" or "avis" brand, and are read
 * with its HEIF reader, their XMP through {@link Imaging2}.
 */
public class ImageMetadataReader2 {

    private ImageMetadataReader2() {
    }

    public static Metadata readMetadata(File file) throws ImageProcessingException, IOException {
        if (!isAvif(file)) {
            return ImageMetadataReader.readMetadata(file);
        }
        Metadata metadata;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            metadata = HeifMetadataReader.readMetadata(in);
        }
        // Its HEIF reader skips the XMP item, which the AVIF plug-in reads; without the plug-in
        // the rest of the metadata stays
        try {
            String xmp = Imaging2.getXmpXml(file);
            if (xmp != null) {
                new XmpReader().extract(xmp, metadata);
            }
        } catch (IOException | RuntimeException ex) {
            // No XMP then
        }
        new FileSystemMetadataReader().read(file, metadata);
        return metadata;
    }

    /**
     * True if the file starts with an ISO "ftyp" box whose major brand is an AVIF one.
     */
    private static boolean isAvif(File file) throws IOException {
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(file)) {
            if (in.readNBytes(head, 0, 12) < 12) {
                return false;
            }
        }
        String s = new String(head, 4, 8, StandardCharsets.ISO_8859_1);
        return s.equals("ftypavif") || s.equals("ftypavis");
    }
}
