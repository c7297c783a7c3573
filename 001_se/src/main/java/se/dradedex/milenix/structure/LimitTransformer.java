package se.dradedex.milenix.structure;

import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;

/**
 * Keeps the structure of the source but lets only the first objects in album order through: at
 * most limit included objects (folders not counted), through all levels. Folders are copied as
 * virtual folders, so the source tree itself is not changed. Excluded objects are kept as they
 * are, since they are not made anyway. A folder left empty by the limit is dropped.
 */
public class LimitTransformer implements Transformer {

    private final int limit;
    private int count;
    private boolean limited;

    public LimitTransformer(int limit) {
        this.limit = limit;
    }

    /**
     * Returns a virtual copy of root holding no more than the limit.
     */
    public AlbumObject transform(AlbumObject root) {
        AlbumObject copy = new VirtualFolder(root.getFile(), root.getParent(), root.getFactory());
        transform(root, copy);
        return copy;
    }

    @Override
    public void transform(AlbumObject source, AlbumObject target) {
        List<AlbumObject> children = target.getChildren();
        for (AlbumObject ao : source.getChildren()) {
            if (!ao.isIncluded()) {
                children.add(ao);
            } else if (ao.isFolder()) {
                AlbumObject folder = new VirtualFolder(ao.getFile(), target, ao.getFactory());
                transform(ao, folder);
                if (count < limit || !folder.getChildren().isEmpty()) {
                    children.add(folder);
                }
            } else if (count < limit) {
                count++;
                children.add(ao);
            } else {
                limited = true;
            }
        }
    }

    /**
     * True when any object was left out.
     */
    public boolean isLimited() {
        return limited;
    }
}
