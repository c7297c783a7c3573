package se.dradedex.milenix.event;

import java.util.EventObject;

/**
 * The progress of a transfer of many files, sent to {@link TransferListener}s. The same event is
 * updated and sent again for each file. A listener may ask to stop the transfer through
 * {@link #abortProcessing()}.
 */
public class ProgressEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** The file being processed */
    public String msg = "";

    /** The folder being processed */
    public String subMessage = "";

    /** How much is done, 0 at the start */
    public long processed;

    /** How much there is to do */
    public long total;

    private volatile boolean abort;

    public ProgressEvent(Object source, long total) {
        super(source);
        this.total = total;
    }

    /**
     * Sets the folder, the file and the amount done, for the next notification.
     */
    public synchronized void update(String subMessage, String msg, long processed) {
        this.subMessage = subMessage;
        this.msg = msg;
        this.processed = processed;
    }

    public void abortProcessing() {
        abort = true;
    }

    public boolean isAborted() {
        return abort;
    }
}
