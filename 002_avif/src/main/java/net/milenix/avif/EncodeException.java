/*
 * Thrown by Avif when libavif cannot convert or encode an image to AVIF.
 */
package net.milenix.avif;

import java.io.IOException;

public class EncodeException extends IOException {

    public EncodeException(String message) {
        super(message);
    }
}
