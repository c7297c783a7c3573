/*
 * Raw EXIF and XMP payloads of an image, as byte arrays, for metadata classes such as AVIFMetadata
 * that carry them between a reader and a writer.
 */
package net.milenix.image;

public interface ImageMetadata {

    /** The XMP packet, or null if none. */
    byte[] getXmp();

    void setXmp(byte[] xmp);

    /** The EXIF (TIFF-structured) payload, or null if none. */
    byte[] getEXIF();

    void setEXIF(byte[] exif);
}
