package se.dradedex.milenix;

/**
 * What an {@link AlbumBeanListener} answers when a folder is started or finished: go on making
 * the album, or abort it.
 */
public enum FolderVisitResult {
    proceed,
    abort
}
