/*
 * Stand-in for a commercial codec library that no package registry serves. It registers no
 * reader or writer: no WebP or HEIC codec served here loads on every platform.
 */
package com.idrsolutions.imageio;

import com.idrsolutions.image.encoder.OutputFormat;

public class ImageIOSupport {

    public enum InputFormat { WEBP, HEIC }

    public static void registerReader(InputFormat format) {
    }

    public static void registerWriter(OutputFormat format) {
    }
}
