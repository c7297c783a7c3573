package se.dradedex.milenix;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The children of a folder as seen by templates and scripts: the whole list, and the part of it
 * that each index page shows.
 */
public class Paginator extends AbstractList<AlbumObject> {

    private final AlbumBean engine;
    private final List<AlbumObject> objects;

    /**
     * @param objects the included objects of a folder, in album order
     */
    public Paginator(AlbumBean engine, List<AlbumObject> objects) {
        this.engine = engine;
        this.objects = objects;
    }

    /**
     * The included children of the folder.
     */
    public Paginator(AlbumBean engine, AlbumObject folder) {
        this(engine, folder.getChildren().stream().filter(AlbumObject::isIncluded).collect(Collectors.toList()));
    }

    @Override
    public AlbumObject get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /**
     * The objects of index page pageNum (counting from 0). Pages are cut as the engine cuts index
     * pages: only the objects shown on index pages (neither hidden nor web pages, and folders
     * only when directories are shown) count towards the images per page. An object that is not
     * shown goes with the page of the object before it.
     */
    public List<AlbumObject> page(int pageNum) {
        int perPage = engine.imagesPerIndex;
        if (perPage <= 0) {
            perPage = (engine.getRows() == 0 ? 999 : engine.getRows()) * engine.getCols();
        }
        List<AlbumObject> page = new ArrayList<>();
        int counted = 0;
        for (AlbumObject ao : objects) {
            boolean shown = !ao.isHidden() && ao.getCategory() != Category.webPage
                    && (!ao.isFolder() || engine.isIncludeDirectories());
            int n = shown ? counted++ : Math.max(counted - 1, 0);
            if (perPage > 0 ? n / perPage == pageNum : pageNum == 0) {
                page.add(ao);
            }
        }
        return page;
    }
}
