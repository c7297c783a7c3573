package se.dradedex.milenix;

import java.awt.Component;
import java.util.EventListener;
import java.util.function.Function;

/**
 * A listener that handles all kinds of events coming from an AlbumBean.
 */
public interface AlbumBeanListener extends EventListener {
    public default void albumMakingStarted( boolean makeComplete ) {
    }

    public default void albumMakingDone( boolean successful ) {
    }

    public default void imageProcessingStarted( AlbumBeanEvent e ) {
    }

    public default void imageProcessingFinished( AlbumBeanEvent e ) {
    }

    public default void videoProcessingProgress( AlbumBeanEvent e, float progress ) {
    }

    public default void errorOccured( Throwable t, AlbumObject ao ) {
    }

    public default FolderVisitResult folderProcessingStarted( AlbumObject folder ) {
        return FolderVisitResult.proceed;
    }

    public default FolderVisitResult folderProcessingFinished( AlbumObject folder ) {
        return FolderVisitResult.proceed;
    }

    public default void status( String msg ) {
    }

    public default void warning( String warning ) {
    }

    /**
     * Ask the user for a confirmation. If the event loop is busy and can't
     * handle a dialog asking the user directly, this should show the dialog
     * synchronously in the event loop and return the result.
     */
    public default boolean requestConfirmation(
            String message,
            Function<Component, Boolean> showDialog
            ) {
        return true;
    }
}
