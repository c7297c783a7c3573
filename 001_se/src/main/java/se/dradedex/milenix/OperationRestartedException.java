package se.dradedex.milenix;

/**
 * Thrown during album making to have the whole pass start over. makeAlbum catches it and repeats
 * the make from the beginning.
 */
public class OperationRestartedException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
