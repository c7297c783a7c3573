package se.dradedex.milenix;

import java.io.File;
import java.util.EventObject;

/**
 * The event sent to observers of this bean
 */

public class AlbumBeanEvent extends EventObject {

    private static final long serialVersionUID = 468357792647540656L;

    /** Information about current file */
    public String msg = "";

    /**
     * Current directory relative to root directory
     */
    public final String directory;

    private boolean abort = false;
    
    /**
     * The directory object. May be null.
     */
    public final File dir;

    /** Create a new AlbumBeanEvent object */
    public AlbumBeanEvent( AlbumBean source, File dir, String directory, String msg ) {
        super( source );
        this.dir = dir;
        this.directory = directory;
        this.msg = msg;
    }

    /** Create a new AlbumBeanEvent object */
    public AlbumBeanEvent( AlbumBean source, String directory, String msg ) {
        super( source );
        this.dir = null;
        this.directory = directory;
        this.msg = msg;
    }
    
    /**
     * Abort processing. May effect all levels above.
     */
    public void abortProcessing() {
        abort = true;
    }

    /**
     * Check if a listener have requested to abort processing on any level
     * (image, folder, compilation)
     */
    public boolean isAborted() {
        return abort;
    }

    public int getProcessedFiles() {
        return (( AlbumBean ) source ).getProcessedFiles();
    }

    public int getProcessingCount() {
        return Math.min(
                ( ( AlbumBean ) source ).getProcessedFiles() + 1,
                getTotalFiles()
                );
    }

    public int getTotalFiles() {
        return ( ( AlbumBean ) source ).getTotalFiles();
    }

    @Override
	public String toString() {
        return "AlbumBeanEvent{" +
                "msg=" + msg +
                " processedFiles=" + getProcessedFiles() + 
                ", totalFiles=" + getTotalFiles() +
                ", directory=" + directory +
                ", dir=" + dir +
                "}";
    }


}
