package se.dradedex.milenix;

import java.io.File;

/**
 * Names the pages of the album: the index pages of a folder and the slide page of each object.
 * Names are plain file names, not yet URL-encoded.
 */
public interface PageNamer {

    /**
     * The name of the slide page of the given object file.
     */
    public String getSlideName(File file);

    /**
     * The name of index page number indexNum (counting from 0) of the given folder.
     */
    public String getIndexName(File dir, int indexNum);
}
