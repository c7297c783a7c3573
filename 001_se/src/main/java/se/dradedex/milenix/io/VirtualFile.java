package se.dradedex.milenix.io;

import java.io.File;

/**
 * Stands for a file that is written to memory instead of disk: an image saved to a VirtualFile
 * comes back as bytes and leaves the file on disk untouched. The name gives the format.
 */
public class VirtualFile extends File {

    public VirtualFile(File file) {
        super(file.getPath());
    }
}
