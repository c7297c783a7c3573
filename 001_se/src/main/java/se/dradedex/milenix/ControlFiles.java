package se.dradedex.milenix;

import java.io.File;

/**
 * The control files mileNix keeps for an image folder, in the folder's .milenix directory.
 */
public class ControlFiles {

    static final String MILENIX_DIR = ".milenix";

    /**
     * The file listing the order, added dates and exclusion of the files of a folder.
     */
    public static File albumfiles(File dir) {
        return new File(new File(dir, MILENIX_DIR), "albumfiles.txt");
    }

    /**
     * The legacy folder properties (such as the title) of a folder.
     */
    public static File meta(File dir) {
        return new File(new File(dir, MILENIX_DIR), "meta.properties");
    }

    /**
     * The comments of the objects of a folder, one per file name.
     */
    static File comments(File dir) {
        return new File(new File(dir, MILENIX_DIR), "comments.properties");
    }
}
