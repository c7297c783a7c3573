package se.dradedex.milenix;

import java.io.IOException;

/**
 * Thrown when an album object may not be changed or deleted, for lack of rights.
 */
public class PermissionException extends IOException {

    private static final long serialVersionUID = 1L;
}
