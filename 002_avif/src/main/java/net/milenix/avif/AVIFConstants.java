/*
 * Holds the vendor, version, format names, file suffix and MIME type that both service providers
 * pass to the Image I/O registry.
 */
package net.milenix.avif;

/**
 * Constants for AVIF formats.
 */
public interface AVIFConstants {

    public static final String VENDOR_NAME = "mileNix";
    public static final String VERSION = "1.0";
    public static final String[] NAMES = {"AVIF", "avif"};
    public static final String[] SUFFIXES = {"avif"};
    public static final String[] MIME_TYPES = {"image/avif"};

}
