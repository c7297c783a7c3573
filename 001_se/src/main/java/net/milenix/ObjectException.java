package net.milenix;

import se.dradedex.milenix.AlbumObject;

/**
 * Wraps an error that happened while an album object was processed, so the user is told which
 * object it comes from, rather than just a file deep down.
 */
public class ObjectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ObjectException(AlbumObject ao, Throwable cause) {
        // An image made from a file alone has no album object to name.
        super("Error processing " + (ao != null ? ao.getFile() : "an image") + ": " + cause, cause);
    }
}
