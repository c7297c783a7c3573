package se.dradedex.milenix.event;

import java.util.EventListener;

/**
 * Follows a transfer of files, such as an upload or a download of an album.
 */
public interface TransferListener extends EventListener {

    public default void fileProcessingStarted(ProgressEvent e) {
    }

    public default void fileProcessingProgress(ProgressEvent e) {
    }

    public default void fileProcessingFinished(ProgressEvent e) {
    }
}
