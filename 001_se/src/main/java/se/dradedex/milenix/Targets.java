package se.dradedex.milenix;

import java.io.File;

import se.dradedex.util.IO;

/**
 * The names of the files made for an album object in its folder's output: the thumbnail in the
 * thumbnail directory, the closeup image in the slide directory, and the base name of its slide
 * page.
 */
public class Targets {

    public final String thumb;
    public final String closeup;
    public final String base;

    private Targets(String thumb, String closeup, String base) {
        this.thumb = thumb;
        this.closeup = closeup;
        this.base = base;
    }

    /**
     * The names are taken from the object's own file, with the settings of its engine.
     */
    public static Targets of(AlbumObject ao) {
        AlbumBean engine = ao.getEngine();
        File file = ao.getFile();
        return new Targets(engine.getTargetThumbName(file), engine.getTargetName(file), IO.baseName(file));
    }
}
