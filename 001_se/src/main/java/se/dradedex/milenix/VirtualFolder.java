package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.dradedex.milenix.io.VirtualDirectory;

/**
 * A folder whose content is kept in memory only, such as the folders a view makes. Objects added
 * from elsewhere come in as links to their files, and folders made in it are virtual too.
 */
public class VirtualFolder extends AlbumObjectImpl {

    protected List<AlbumObject> children = new ArrayList<>();

    public VirtualFolder(File file, AlbumObject parent, AlbumObjectFactory factory) {
        super(file, parent, factory);
    }

    @Override
    public List<AlbumObject> getChildren() {
        return children;
    }

    @Override
    public void setChildren(List<AlbumObject> children) {
        this.children = children;
        setRep(null);
        firePropertyChange("children", null, children);
    }

    @Override
    protected NameMap getNameMap() {
        NameMap map = new NameMap();
        for (AlbumObject ao : getChildren()) {
            map.put(ao.getKey(), ao);
        }
        return map;
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    @Override
    public Category getCategory() {
        return Category.folder;
    }

    /**
     * The top virtual folder of the tree this folder is in.
     */
    @Override
    public AlbumObject getViewRoot() {
        return parent instanceof VirtualFolder ? parent.getViewRoot() : this;
    }

    @Override
    public AlbumObject createFolder(int index, String name) throws IOException {
        VirtualFolder folder = new VirtualFolder(new VirtualDirectory(file, getUniqueName(name)), this, factory);
        add(index, folder);
        return folder;
    }

    /**
     * Orders the content of this folder and of the virtual folders in it by their settings.
     */
    public void reorderAll() {
        children = orderer.sort(children);
        for (AlbumObject ao : children) {
            if (ao instanceof VirtualFolder) {
                ((VirtualFolder) ao).reorderAll();
            }
        }
    }
}
