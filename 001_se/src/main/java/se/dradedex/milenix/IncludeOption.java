package se.dradedex.milenix;

/**
 * What a walk through an album tree includes besides the included, visible objects.
 */
public enum IncludeOption {

    /**
     * Files that are excluded from the album.
     */
    EXCLUDED_FILES,

    /**
     * Folders that are excluded from the album, with their content.
     */
    EXCLUDED_FOLDERS,

    /**
     * Hidden objects, with their content.
     */
    HIDDEN
}
