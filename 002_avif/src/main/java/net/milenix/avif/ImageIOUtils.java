/*
 * Turns the input handed to the AVIF reader into an ImageInputStream: a stream is used as it is,
 * anything else (File, InputStream, RandomAccessFile...) goes through ImageIO's own stream
 * providers, which give null for an input type they do not know.
 */
package net.milenix.avif;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

class ImageIOUtils {

    private ImageIOUtils() {}

    /**
     * Returns the input as an ImageInputStream, or null if none can be made for its type.
     *
     * @throws UncheckedIOException if the stream (or its cache file) cannot be created
     */
    static ImageInputStream createImageInputStream(Object input) {
        if (input instanceof ImageInputStream iis) {
            return iis;
        }
        try {
            return ImageIO.createImageInputStream(input);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
