package se.dradedex.milenix;

import java.io.File;

import se.dradedex.util.IO;

/**
 * Slide pages take the base name of their file plus the page extension, e.g. "beach.jpg" gives
 * "beach.html". Index pages take the index page name, the first one as is and the following ones
 * numbered from 2: "index.html", "index2.html", "index3.html".
 */
public class StandardPageNamer implements PageNamer {

    private final AlbumBean engine;

    public StandardPageNamer(AlbumBean engine) {
        this.engine = engine;
    }

    @Override
    public String getSlideName(File file) {
        return IO.baseName(file) + engine.getPageExtension();
    }

    /**
     * The folder does not affect the name here; the index page name is read at each call, so a
     * frameset skin's renamed index pages are followed.
     */
    @Override
    public String getIndexName(File dir, int indexNum) {
        return engine.getIndexPageName() + (indexNum > 0 ? String.valueOf(indexNum + 1) : "") + engine.getPageExtension();
    }
}
