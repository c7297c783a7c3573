package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Thrown when a folder contains itself, through links, so walking the album would never end. The
 * message shows the chain of folders that leads back to it, e.g. "a -> a/b -> a".
 */
public class CircularFolderReferenceException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * @param dir the folder that was reached a second time
     * @param visited the current chain of folders, in the order they were entered
     */
    public CircularFolderReferenceException(File dir, Collection<File> visited) {
        super("Circular folder reference: " + chain(dir, visited));
    }

    private static String chain(File dir, Collection<File> visited) {
        StringBuilder sb = new StringBuilder();
        for (File f : visited) {
            sb.append(f).append(" -> ");
        }
        return sb.append(dir).toString();
    }
}
