package se.dradedex.milenix;

/**
 * What an album object brings into the album: a scaled closeup image and/or the original file. An
 * object set to use its original has the original shown in place of a closeup.
 */
public class Includes {

    /**
     * True if a scaled closeup image is made.
     */
    public final boolean closeup;

    /**
     * True if the original file is linked to (or copied) into the album.
     */
    public final boolean original;

    public Includes(AlbumObject ao, AlbumBean engine) {
        boolean useOriginal = ao.isUseOriginal();
        closeup = engine.isMakeImages() && !useOriginal;
        original = useOriginal || engine.isIncludeOriginals() || ao.isIncludeOriginal();
    }
}
