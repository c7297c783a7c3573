package se.dradedex.milenix;

/**
 * The context in which the files of one folder are named and turned into album objects: the
 * folder they belong to.
 */
public class FileNamerContext {

    private final AlbumObject folder;

    public FileNamerContext(AlbumObject folder) {
        this.folder = folder;
    }

    public AlbumObject getFolder() {
        return folder;
    }
}
