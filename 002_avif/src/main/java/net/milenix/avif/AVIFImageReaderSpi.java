/*
 * Registers the AVIF reader with Image I/O, recognises AVIF data from its first twelve bytes and
 * creates reader instances. canDecodeInput refuses everything when Support.isOkJavaVersion is
 * false, then checks the ISO base media file header without moving the stream. Before the first
 * reader is created, ensureLoaded checks the native library once per provider. If that check
 * fails, the provider removes itself from the default registry, so Image I/O stops offering it.
 */
package net.milenix.avif;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Basic class to register as {@link ImageReader} with JDK (which forwards calls to our 
 * {@link AVIFImageReader}.)
 */
public class AVIFImageReaderSpi extends ImageReaderSpi implements AVIFConstants {

    /**
     * Accepted input type: {@link javax.imageio.stream.ImageInputStream}.
     */
    private static final Class<?>[] INPUT_TYPES = {
        ImageInputStream.class
    };

    /**
     * Whether the native library has been checked. The check is delayed until a reader instance is created.
     */
    private volatile boolean initialized = false;    

    /**
     * Constructor.
     */
    public AVIFImageReaderSpi() {
        // No writer providers and no stream or image metadata formats are registered, which is why
        // the metadata arguments are all false or null.
        super(VENDOR_NAME, VERSION,
                NAMES, SUFFIXES, MIME_TYPES,
                AVIFImageReader.class.getName(),
                INPUT_TYPES,
                null, // Do not register any ImageWriterSpi classes
                false,
                null, null, null, null,
                false, null, null, null, null);
    }

    /**
     * Tells if we think we could decode provided data.
     *
     * @param source Source to check. Usually <code>ImageInputStream</code>. We'll always convert it to
     *               <code>ImageInputStream</code> if it is not.
     * @return True if the header identifies an AVIF file.
     * @throws IOException Read problems.
     */
    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        if (!Support.isOkJavaVersion()) {
            // always fail if our environment is not good enough
            return false;
        }
        if (!(source instanceof ImageInputStream)) {
            // A conversion result of null means the object cannot be read, and this is reported as
            // not decodable rather than as an error.
            source = ImageIOUtils.createImageInputStream(source);
            if (source == null) {
                return false;
            }
        }
        ImageInputStream stream = (ImageInputStream) source;

        // We need just 12 bytes to be able to decide if we have a good header.
        byte b[] = new byte[12];
        // mark and reset leave the stream where the caller had it, so a provider tested after this
        // one still sees the header. readFully throws EOFException when fewer than 12 bytes are
        // available.
        stream.mark();
        stream.setByteOrder(ByteOrder.BIG_ENDIAN);
        stream.readFully(b);
        stream.reset();

        // Check the file start for the ftyp identifier, then the major brand.
        return b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p' &&
                (b[8] == 'a' && b[9] == 'v' && b[10] == 'i' && b[11] == 'f' ||    // "avif"
                        b[8] == 'm' && b[9] == 'i' && b[10] == 'f' && b[11] == '1' ||    // "mif1"  Still image compatibility
                        b[8] == 'm' && b[9] == 's' && b[10] == 'f' && b[11] == '1' ||    // "msf1"
                        b[8] == 'a' && b[9] == 'v' && b[10] == 'i' && b[11] == 's');     // "avis" sequence
    }

    /**
     * @param extension Format-specific extension object.
     * @return <code>AVIFImageReader</code> instance.
     */
    @Override
    public ImageReader createReaderInstance(Object extension) {
        // The library check happens here rather than in the constructor, so registering the
        // provider never triggers native loading.
        ensureLoaded();
        return new AVIFImageReader(this);
    }

    /**
     * Returns a descriptive name for this format; currently returns "AVIF Image Reader".
     *
     * @param locale Ignored.
     * @return As described.
     */
    @Override
    public String getDescription(Locale locale) {
        return "AVIF Image Reader";
    }

    /**
     * Ensures our native library is loaded, so we can use JNI calls.
     * <p/>
     * If {@link net.milenix.avif.SafeAvif} reports that it could not be loaded, this provider is deregistered.
     */
    private void ensureLoaded() {
        // The volatile flag lets the common path return without locking once a check has
        // succeeded. The second test inside the lock stops two threads from both running the
        // check.
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }
            // calls method to load the library
            if (!SafeAvif.isInitiatedOk()) {
                // On failure initialized stays false, so every later call on this provider repeats
                // the check and throws again.
                IIORegistry.getDefaultInstance().deregisterServiceProvider(this);
                throw new RuntimeException("LibAvif native library could not be loaded");
            }
            initialized = true;
        }
    }
}
