package se.dradedex.milenix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.milenix.views.View;

import se.dradedex.explorer.MileNixExplorer;

/**
 * A folder holding a view: a virtual presentation (by date, keyword, ...) of the objects of a
 * source folder. The view's transformer fills this folder with virtual folders and links the
 * first time its content is asked for.
 */
public class ViewAlbumObject extends VirtualFolder {

    private AlbumObject viewSource;
    private volatile boolean built;
    private volatile boolean building;

    public ViewAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
        super(file, parent, factory);
    }

    public View getView() {
        return (View) getProperties().get(AlbumObjectProperties.VIEW);
    }

    /**
     * The folder the view presents: the one set, else the one its properties name (as a path
     * from the root), else the folder the view is in.
     */
    public AlbumObject getViewSource() {
        if (viewSource == null) {
            String path = (String) getProperties().get(AlbumObjectProperties.VIEW_SOURCE);
            AlbumObject source = path != null ? walk(getRoot(), path) : null;
            viewSource = source != null ? source : parent;
        }
        return viewSource;
    }

    /**
     * Sets the folder the view presents; the content is made anew when next asked for.
     */
    public void setViewSource(AlbumObject viewSource) {
        this.viewSource = viewSource;
        built = false;
    }

    /**
     * True while the transformer fills this folder.
     */
    public boolean isBuilding() {
        return building;
    }

    @Override
    public Category getCategory() {
        return Category.view;
    }

    @Override
    public synchronized List<AlbumObject> getChildren() {
        if (!built) {
            built = true;
            building = true;
            children = new ArrayList<>();
            try {
                getView().getTransformer().transform(getViewSource(), this);
                reorderAll();
            } catch (Exception ex) {
                MileNix.logger.warning("Can't make view " + getName() + ": " + ex);
            } finally {
                building = false;
            }
        }
        return children;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        built = false;
    }

    /**
     * Shows the content of the view, made anew, in the explorer.
     */
    public void exploreView(MileNixExplorer explorer) {
        built = false;
        explorer.viewFolder(this);
    }
}
