package se.dradedex.milenix;

/**
 * The thread that loads a skin's settings UI. An aborted loader's late calls are ignored.
 */
public class SkinLoadingThread extends Thread {

    private volatile boolean aborted;

    public SkinLoadingThread() {
        super("Skin loading thread");
    }

    /**
     * Marks the loading as aborted and interrupts it.
     */
    public void abort() {
        aborted = true;
        interrupt();
    }

    public boolean isAborted() {
        return aborted;
    }
}
