package se.dradedex.milenix.event;

/**
 * A {@link ProgressEvent} whose amounts are bytes: processed counts the bytes transferred so far,
 * including the parts of files still in transfer.
 */
public class ByteProgressEvent extends ProgressEvent {

    private static final long serialVersionUID = 1L;

    public ByteProgressEvent(Object source, long totalBytes) {
        super(source, totalBytes);
    }
}
