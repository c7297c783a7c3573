/*
 * Stand-in for a commercial codec library that no package registry serves. A WebP reader is
 * handed on to the served TwelveMonkeys WebP plug-in; nothing served writes WebP or reads HEIC
 * on every platform, so those register nothing.
 */
package com.idrsolutions.imageio;

import com.idrsolutions.image.encoder.OutputFormat;
import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import javax.imageio.spi.IIORegistry;

public class ImageIOSupport {

    public enum InputFormat { WEBP, HEIC }

    public static void registerReader(InputFormat format) {
        if (format == InputFormat.WEBP) {
            IIORegistry.getDefaultInstance().registerServiceProvider(new WebPImageReaderSpi());
        }
    }

    public static void registerWriter(OutputFormat format) {
    }
}
