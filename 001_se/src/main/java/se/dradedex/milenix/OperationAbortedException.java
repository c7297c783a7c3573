package se.dradedex.milenix;

/**
 * Thrown when the user, a listener or a dialog stops an operation, such as making the album or a
 * download. It is an expected outcome rather than an error, so callers catch it to stop quietly.
 */
public class OperationAbortedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OperationAbortedException() {
    }
}
