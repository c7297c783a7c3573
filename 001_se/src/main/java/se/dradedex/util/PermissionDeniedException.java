package se.dradedex.util;

import java.io.IOException;

/**
 * Thrown when a file operation is refused for lack of rights, such as deleting a write-protected
 * file.
 */
public class PermissionDeniedException extends IOException {

    public PermissionDeniedException(String message) {
        super(message);
    }
}
