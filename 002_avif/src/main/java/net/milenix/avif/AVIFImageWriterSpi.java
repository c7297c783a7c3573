/*
 * Registers the AVIF writer with Image I/O and names the reader provider as its counterpart. It
 * accepts every image type when the Java version check passes. Before the first writer is created,
 * it checks the native library once per provider and deregisters itself if loading fails.
 */
package net.milenix.avif;

import java.io.File;
import java.io.OutputStream;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

public class AVIFImageWriterSpi extends ImageWriterSpi implements AVIFConstants {

    private volatile boolean initialized = false;

    public AVIFImageWriterSpi() {
        // The reader provider's class name is registered as the matching reader. The metadata
        // arguments are false or null because no metadata formats are offered.
        super(VENDOR_NAME, VERSION,
                NAMES, SUFFIXES, MIME_TYPES,
                AVIFImageWriter.class.getName(),
                new Class<?>[]{ImageOutputStream.class},
                new String[]{AVIFImageReaderSpi.class.getName()},
                false,
                null, null, null, null,
                false, null, null, null, null);
    }

    @Override
    public boolean canEncodeImage(ImageTypeSpecifier type) {
        // Only the environment is checked; the image type itself is never inspected.
        if (!Support.isOkJavaVersion()) {
            return false;
        }

        // Any image type is accepted.
        return true;
    }

    @Override
    public ImageWriter createWriterInstance(Object extension) {
        ensureLoaded();
        return new AVIFImageWriter(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "AVIF Image Writer";
    }

    private void ensureLoaded() {
        // This follows the same double-checked pattern as the reader provider. The volatile flag
        // skips the lock after a success, and a failed check leaves it false, so the next call
        // checks and throws again.
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }
            // calls method to load the library
            if (!SafeAvif.isInitiatedOk()) {
                IIORegistry.getDefaultInstance().deregisterServiceProvider(this);
                throw new RuntimeException("LibAvif native library could not be loaded");
            }
            initialized = true;
        }
    }
}
