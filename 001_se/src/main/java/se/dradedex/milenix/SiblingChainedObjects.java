package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chains the folders that share a parent folder, and the slides of those folders, so the last
 * slide of a folder leads to the first slide of its next sibling.
 */
public class SiblingChainedObjects extends ChainedObjects {

    private final Map<AlbumObject, Chain> folderChains = new HashMap<>();
    private final Map<AlbumObject, Chain> slideChains = new HashMap<>();

    public SiblingChainedObjects(AlbumObject root, AlbumBean engine) {
        super(root, engine);
    }

    private static List<AlbumObject> siblingFolders(AlbumObject folder) {
        List<AlbumObject> list = new ArrayList<>();
        if (folder.getParent() == null) {
            list.add(folder);
        } else {
            for (AlbumObject ao : folder.getParent().getChildren()) {
                if (ao.isFolder() && isShown(ao)) {
                    list.add(ao);
                }
            }
        }
        return list;
    }

    @Override
    protected synchronized Chain chainOf(AlbumObject ao, boolean folder) {
        AlbumObject dir = folder ? ao : ao.getParent();
        // Keyed by the parent folder shared by the siblings; the root has no parent and chains alone under a null key
        AlbumObject key = dir.getParent();
        if (folder) {
            return folderChains.computeIfAbsent(key, k -> new Chain(siblingFolders(dir)));
        }
        return slideChains.computeIfAbsent(key, k -> {
            List<AlbumObject> list = new ArrayList<>();
            for (AlbumObject f : siblingFolders(dir)) {
                for (AlbumObject c : f.getChildren()) {
                    if (isShown(c) && hasSlide(c)) {
                        list.add(c);
                    }
                }
            }
            return new Chain(list);
        });
    }
}
