/*
 * Encodes one image per write call by passing it to Avif.write and copying the returned bytes to
 * the output stream. Metadata is not supported, so every default and conversion method returns
 * null. The parameter from the last successful write is kept so that toString can report the codec
 * it chose.
 */
package net.milenix.avif;

import java.io.IOException;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

public class AVIFImageWriter extends ImageWriter {

    private AVIFImageWriteParam lastParam = new AVIFImageWriteParam();

    protected AVIFImageWriter(ImageWriterSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
        return null;
    }

    @Override
    public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType, ImageWriteParam param) {
        return null;
    }

    @Override
    public IIOMetadata convertStreamMetadata(IIOMetadata inData, ImageWriteParam param) {
        return null;
    }

    @Override
    public IIOMetadata convertImageMetadata(IIOMetadata inData, ImageTypeSpecifier imageType, ImageWriteParam param) {
        return null;
    }

    @Override
    public ImageWriteParam getDefaultWriteParam() {
        return new AVIFImageWriteParam();
    }

    @Override
    public void write(IIOMetadata streamMetadata, IIOImage image, ImageWriteParam param) throws IOException {
        // Validate inputs
        Object output = getOutput();
        // The output must already be set and must be an ImageOutputStream; any other output object
        // is rejected here rather than wrapped.
        if (output == null) {
            throw new IllegalStateException("No output source set");
        }
        if (!(output instanceof ImageOutputStream)) {
            throw new IllegalArgumentException("Output must be an ImageOutputStream");
        }
        // A null param falls back to the defaults: AUTO codec, speed 5, one thread and quality
        // 0.6.
        if (param == null) {
            param = getDefaultWriteParam();
        }
        ImageOutputStream ios = (ImageOutputStream) output;

        try {
            // The whole encoded image is held in memory before anything is written. A param of
            // another ImageWriteParam type fails the cast with ClassCastException, which the catch
            // below does not wrap.
            byte[] avifData = Avif.write(image, (AVIFImageWriteParam) param);
            // This is updated only after encoding succeeds, so a failed write leaves toString
            // reporting the earlier codec.
            lastParam = (AVIFImageWriteParam) param;
            ios.write(avifData);
        } catch (IOException e) {
            // An IOException from encoding or from writing is rethrown as IIOException, with the
            // original kept as the cause.
            throw new IIOException("Failed to write AVIF image: " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return "AvifImageWriter {codec=" + lastParam.getChosenCodec() +"}";
    }

    /**
     * The only state is lastParam, so there is nothing to release.
     */
    @Override
    public void dispose() {
    }
}
