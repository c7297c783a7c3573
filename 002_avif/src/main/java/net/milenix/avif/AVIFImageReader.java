/*
 * Decodes AVIF images through Image I/O by reading the whole input stream into a byte array and
 * handing it to Avif.read. Size and metadata queries go through ensureMetaLoaded, which fills an
 * ImageInfo once and returns the stream to its marked position, so a later read starts from the
 * same place. A full read replaces the cached ImageInfo with one built from the decoded image.
 * Every image index other than zero is rejected, and every query requires a non-null input from
 * setInput first.
 */
package net.milenix.avif;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * ImageReader implementation wrapping libavif library.
 */
public class AVIFImageReader extends ImageReader {

    /**
     * Name of the native library.
     */
    private static final String LIB_AVIF = "avif";

    /**
     * Data for the image.
     */
    private ImageInputStream iis = null;

    /**
     * Most recently decoded image. Only full-image read is supported.
     */
    private BufferedImage image = null;
    
    /**
     * Information about image. Cached during {@link #getWidth} and {@link #getHeight} calls, so we don't have
     * to read the image again.
     */
    private ImageInfo imageInfo;

    /**
     * Read parameter whose chosen codec is reported by {@link #toString()}.
     */
    private AVIFImageReadParam lastParam = new AVIFImageReadParam();

    /**
     * Constructor.
     *
     * @param originatingProvider Provider that instantiated us.
     */
    public AVIFImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    /**
     * {@link ImageReader} method.
     *
     * @param input          The <code>ImageInputStream</code> or other <code>Object</code>
     *                       to use for future decoding.
     * @param seekForwardOnly If <code>true</code>, images and metadata may only be read in ascending order from this input source.
     * @param ignoreMetadata   If <code>true</code>, metadata may be ignored during reads.
     */
    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        imageInfo = null;
        image = null;
        // A null input clears the stream, so later queries fail with IllegalStateException until
        // new input is set.
        if (input == null) {
            iis = null;
            return;
        }
        // Non-stream inputs are wrapped here, and every later read uses this stream rather than
        // the raw input object.
        iis = ImageIOUtils.createImageInputStream(input);
    }

    /**
     * {@link ImageReader} method.
     * Returns the number of images (always one).
     *
     * @param allowSearch Silently ignored.
     * @return 1.
     * @throws IOException If underlying stream methods do so.
     */
    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        // Only the presence of input is checked and nothing is read, so the count is 1 even for
        // data that later fails to decode.
        if (iis == null) {
            throw new IllegalStateException("No input source set");
        }
        return 1;
    }

    /**
     * {@link ImageReader} method.
     * Returns the width of the AVIF image.
     *
     * @param imageIndex Zero-based image index.
     * @return Width.
     * @throws IOException                   If underlying stream methods do so.
     * @throws IndexOutOfBoundsException     If <code>imageIndex</code> is not zero.
     * @throws IllegalStateException         If input source has not yet been set.
     */
    @Override
    public int getWidth(int imageIndex) throws IOException {
        // checkBounds runs before ensureMetaLoaded, so a bad index or a missing input fails
        // without reading the stream.
        checkBounds(imageIndex);
        ensureMetaLoaded();
        return imageInfo.width;
    }

    /**
     * {@link ImageReader} method.
     * Returns the height of the AVIF image.
     *
     * @param imageIndex Zero-based image index.
     * @return Height.
     * @throws IOException                   If underlying stream methods do so.
     * @throws IndexOutOfBoundsException     If <code>imageIndex</code> is not zero.
     * @throws IllegalStateException         If input source has not yet been set.
     */
    @Override
    public int getHeight(int imageIndex) throws IOException {
        checkBounds(imageIndex);
        ensureMetaLoaded();
        return imageInfo.height;
    }

    /**
     * {@link ImageReader} method.
     *
     * @return New {@link net.milenix.avif.AVIFImageReadParam}.
     */
    @Override
    public ImageReadParam getDefaultReadParam() {
        // Each call returns a fresh parameter whose preferred codec is AUTO and whose chosen codec
        // is unset.
        return new AVIFImageReadParam();
    }

    /**
     * {@link ImageReader} method. 
     * Returns the image type of the most recently decoded image.
     *
     * @param imageIndex Zero-based image index.
     * @return Iterator with {@link javax.imageio.ImageTypeSpecifier} to just one image type.
     * @throws IOException                   If underlying stream methods do so.
     * @throws IndexOutOfBoundsException     If <code>imageIndex</code> is not zero.
     * @throws IllegalStateException         If input source has not yet been set.
     */
    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        checkBounds(imageIndex);
        ensureImageLoaded();
        ImageTypeSpecifier specifier = ImageTypeSpecifier.createFromRenderedImage(image);
        return Collections.singleton(specifier).iterator();
    }

    /**
     * {@link ImageReader} method.
     * Not supported.
     *
     * @return Never returns.
     * @throws UnsupportedOperationException Always thrown.
     */
    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * {@link ImageReader} method. Returns metadata for an image.
     *
     * @param imageIndex Zero-based image index.
     * @return Image metadata.
     * @throws IOException                   If underlying stream methods do so.
     * @throws IndexOutOfBoundsException     If <code>imageIndex</code> is not zero.
     * @throws IllegalStateException         If input source has not yet been set.
     */
    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        checkBounds(imageIndex);
        ensureMetaLoaded();
        return imageInfo.meta;
    }

    /**
     * {@link ImageReader} method. Only the full-image read is supported.
     *
     * @param imageIndex The index of the image to be retrieved.
     * @param param      An <code>ImageReadParam</code> used to control
     *                   the reading process, or <code>null</code>.
     * @return Decoded image.
     * @throws IOException                   If underlying stream methods do so, or on decoding problems.
     * @throws IndexOutOfBoundsException     If <code>imageIndex</code> is not zero.
     * @throws IllegalStateException         If input source has not yet been set.
     */
    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        checkBounds(imageIndex);
        if (iis == null) {
            throw new IllegalStateException("No input source set");
        }
        // The whole stream goes into one array, so a length of -1 (which ImageInputStream reports
        // when the size is unknown) or one above Integer.MAX_VALUE is rejected before allocating.
        // For example, a 5,000-byte file gives a 5,000-byte array.
        long len = iis.length();
        if (len < 0 || len > Integer.MAX_VALUE) {
            throw new IOException("Unknown or too large stream length: " + len);
        }
        byte[] bytes = new byte[(int) len];
        // readFully reads from the current position and throws EOFException if fewer than len
        // bytes remain, so the stream must be positioned at its start.
        iis.mark();
        iis.readFully(bytes);
        iis.reset();
        // Unlike ensureMetaLoaded, no ImageInfo is passed and the returned IIOImage is used. The
        // cast means a read parameter of any other type fails with ClassCastException, while null
        // passes through.
        IIOImage iioImage = Avif.read(bytes, null, (AVIFImageReadParam) param);
        this.image = (BufferedImage) iioImage.getRenderedImage();
        // The cached info is replaced with the decoded dimensions, so later getWidth and getHeight
        // calls return these without reading the stream again.
        this.imageInfo = new ImageInfo(image.getWidth(), image.getHeight());
        return this.image;
    }

    /**
     * Shared precondition for the per-image methods: the index must be 0 because the input is
     * treated as a single image, and input must be set. The index is tested first, so index 1 with
     * no input reports IndexOutOfBoundsException.
     */
    private void checkBounds(int imageIndex) throws IOException {
        if (imageIndex != 0) {
            throw new IndexOutOfBoundsException("imageIndex out of bounds");
        } 
        if (iis == null) {
            throw new IllegalStateException("No input source set");
        }
    }
    
    /**
     * Ensures we know the image information, reading it without moving the stream position.
     * 
     * @throws IOException If either we encounter an error reading data from the input, or the stream length
     *  is unknown or too large.
     */
    private void ensureMetaLoaded() throws IOException {
        if (iis == null) {
            throw new IllegalStateException("No input source set");
        } 
        // Loads at most once: after the first success imageInfo is non-null and the stream is not
        // read here again.
        if (imageInfo == null) {
            // mark records the current position so that reset can return to it after the whole
            // stream has been read.
            iis.mark();
            long len = iis.length();
            if (len < 0 || len > Integer.MAX_VALUE) {
                throw new IOException("Unknown or too large stream length: " + len);
            }
            byte[] bytes = new byte[(int) len];
            iis.readFully(bytes);
            ImageInfo ii = new ImageInfo();
            // Avif.read receives the empty ImageInfo to fill in, and its return value is discarded
            // here.
            Avif.read(bytes, ii, null);
            iis.reset();
            // The cache is assigned only after the read and reset succeed, so a failed attempt
            // leaves imageInfo null and the next query tries again.
            imageInfo = ii;
        }        
    }

    private void ensureImageLoaded() throws IOException {
        if (image != null) {
            return;
        }        
        read(0, null);
    }

    @Override
    public String toString() {
        // Reports the chosen codec from lastParam, which is null until setChosenCodec has been
        // called on that parameter.
        return "AvifImageReader {codec=" + lastParam.getChosenCodec() + "}";
    }
    

}
