/*
 * Thrown by Avif when libavif cannot read or decode an AVIF image.
 */
package net.milenix.avif;

import java.io.IOException;

public class DecodeException extends IOException {

    public DecodeException(String message) {
        super(message);
    }
}
