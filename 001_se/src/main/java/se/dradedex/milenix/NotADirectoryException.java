package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when the album's image directory is missing or is not a directory. The message names the
 * directory, as it is shown to the user.
 */
public class NotADirectoryException extends IOException {

    private static final long serialVersionUID = 1L;

    public NotADirectoryException(String message, File dir) {
        super(message + ": " + dir);
    }
}
