package net.milenix.jlibraw;

import java.util.Locale;
import java.util.Set;

/**
 * Service provider side of the camera RAW reader over the native LibRaw library. The reader is an
 * optional part that is not built here; this class still knows the RAW file extensions, which the
 * album uses to tell RAW files from the JPEG files shot beside them.
 */
public class LibRawImageReaderSpi {

    private static final Set<String> FORMATS = Set.of(
        "3fr", "ari", "arw", "bay", "cap", "cr2", "cr3", "crw", "dcr", "dcs", "dng", "drf", "eip",
        "erf", "fff", "iiq", "k25", "kdc", "mdc", "mef", "mos", "mrw", "nef", "nrw", "orf", "pef",
        "ptx", "pxn", "raf", "raw", "rw2", "rwl", "sr2", "srf", "srw", "x3f");

    /**
     * True if files with this extension are camera RAW files that LibRaw reads.
     */
    public static boolean isFormatSupported(String ext) {
        return ext != null && FORMATS.contains(ext.toLowerCase(Locale.ROOT));
    }
}
