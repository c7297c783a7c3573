package se.dradedex.milenix;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.dradedex.util.IO;

/**
 * Links the pages of neighbouring folders: the index page of a folder to those of the folders
 * before and after it, and the first and last slides of a folder to the slides of the folders
 * around. Subclasses tell which folders are neighbours.
 */
public abstract class ChainedObjects {

    protected final AlbumObject root;
    protected final AlbumBean engine;

    protected ChainedObjects(AlbumObject root, AlbumBean engine) {
        this.root = root;
        this.engine = engine;
    }

    /**
     * A sequence of objects, with the position of each.
     */
    protected static class Chain {
        final List<AlbumObject> list;
        final Map<AlbumObject, Integer> index = new HashMap<>();

        Chain(List<AlbumObject> list) {
            this.list = list;
            for (int i = 0; i < list.size(); i++) {
                index.put(list.get(i), i);
            }
        }
    }

    /**
     * The chain the object is in: a chain of folders for an index page, else a chain of slides.
     */
    protected abstract Chain chainOf(AlbumObject ao, boolean folder);

    /**
     * True if the object is shown in the album.
     */
    static boolean isShown(AlbumObject ao) {
        return ao.isIncluded() && !ao.isHidden();
    }

    /**
     * True if the object gets a slide page.
     */
    boolean hasSlide(AlbumObject ao) {
        Category cat = ao.getCategory();
        return !ao.isFolder() && cat != Category.webPage
                && (cat != Category.webLocation || engine.getSkinProperties().isMakeWebLocationSlides());
    }

    public AlbumObject getPrevious(AlbumObject ao, boolean folder) {
        return neighbour(ao, folder, -1);
    }

    public AlbumObject getNext(AlbumObject ao, boolean folder) {
        return neighbour(ao, folder, 1);
    }

    /**
     * The web path from the page of the object to the page of the previous one, or null.
     */
    public String getPreviousPath(AlbumObject ao, boolean folder) {
        return pathTo(ao, getPrevious(ao, folder), folder);
    }

    /**
     * The web path from the page of the object to the page of the next one, or null.
     */
    public String getNextPath(AlbumObject ao, boolean folder) {
        return pathTo(ao, getNext(ao, folder), folder);
    }

    private AlbumObject neighbour(AlbumObject ao, boolean folder, int step) {
        Chain chain = chainOf(ao, folder);
        Integer i = chain.index.get(ao);
        if (i == null || i + step < 0 || i + step >= chain.list.size()) {
            return null;
        }
        return chain.list.get(i + step);
    }

    private String pathTo(AlbumObject from, AlbumObject to, boolean folder) {
        if (to == null) {
            return null;
        }
        PageNamer namer = engine.getPageNamer();
        if (folder) {
            return IO.webPath(engine.translate(to.getPath()).resolve(namer.getIndexName(to.getFile(), 0)),
                    engine.translate(from.getPath()));
        }
        String slides = engine.getSlideDirectory();
        Path fromDir = engine.translate(from.getParent().getPath()).resolve(slides);
        return IO.webPath(engine.translate(to.getParent().getPath()).resolve(slides).resolve(namer.getSlideName(to.getFile())), fromDir);
    }
}
