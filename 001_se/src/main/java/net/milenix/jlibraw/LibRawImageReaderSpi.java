package net.milenix.jlibraw;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import javax.imageio.IIOException;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

/**
 * Service provider of the camera RAW reader over the native LibRaw library. The reader is an
 * optional part that is not built here, so this provider tells ImageIO that it can decode
 * nothing; it still knows the RAW file extensions, which the album uses to tell RAW files from
 * the JPEG files shot beside them.
 */
public class LibRawImageReaderSpi extends ImageReaderSpi {

    private static final String[] SUFFIXES = {
        "3fr", "ari", "arw", "bay", "cap", "cr2", "cr3", "crw", "dcr", "dcs", "dng", "drf", "eip",
        "erf", "fff", "iiq", "k25", "kdc", "mdc", "mef", "mos", "mrw", "nef", "nrw", "orf", "pef",
        "ptx", "pxn", "raf", "raw", "rw2", "rwl", "sr2", "srf", "srw", "x3f"
    };
    private static final Set<String> FORMATS = Set.of(SUFFIXES);

    public LibRawImageReaderSpi() {
        super("mileNix", "1.0", new String[] {"raw", "RAW"}, SUFFIXES, new String[] {"image/x-raw"},
                "net.milenix.jlibraw.LibRawImageReader", new Class<?>[] {javax.imageio.stream.ImageInputStream.class},
                null, false, null, null, null, null, false, null, null, null, null);
    }

    /**
     * True if files with this extension are camera RAW files that LibRaw reads.
     */
    public static boolean isFormatSupported(String ext) {
        return ext != null && FORMATS.contains(ext.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        return false;
    }

    @Override
    public ImageReader createReaderInstance(Object extension) throws IOException {
        throw new IIOException("The LibRaw reader is not available");
    }

    @Override
    public String getDescription(Locale locale) {
        return "Camera RAW reader (LibRaw)";
    }
}
