/*
 * Keeps one property map per folder inside the view root's properties, keyed by the folder's path
 * from that root, and saves them after pruning keys whose folders are gone. Both accessors lock on
 * the view root, so reads and the pruning pass never interleave.
 */
package net.milenix.views;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.TreeCollection;
import se.dradedex.milenix.ViewAlbumObject;

/**
 * Support class for per-folder properties of a View, stored under "folderImages" of the view root.
 */
public class ViewSupport {

    private final AlbumObject viewFolder;
    private final AlbumObject viewRoot;

    /**
     * Fails fast for folders outside any View, so every other method can rely on a non-null root.
     */
    public ViewSupport(AlbumObject viewFolder) {
        this.viewFolder = viewFolder;
        this.viewRoot = viewFolder.getViewRoot();
        if (viewRoot == null) {
            throw new IllegalArgumentException("Argument is not part of a View");
        }
    }

    public AlbumObject getViewRoot() {
        return viewRoot;
    }

    private String keyOf(AlbumObject ao) {
        return ao.getPathFrom(viewRoot);
    }

    /**
     * Creates the shared map and this folder's entry on first access; the returned map is live, so
     * later edits to it are written by saveProperties.
     */
    public Map<String, Object> getProperties() {
        synchronized (viewRoot) {
            Map<String, Object> folderImages = (Map<String, Object>) viewRoot.getProperties()
                .computeIfAbsent("folderImages", k -> new HashMap<String, Object>());
            return (Map<String, Object>) folderImages.computeIfAbsent(keyOf(viewFolder), k -> new HashMap<>());
        }
    }

    public void saveProperties() {
        if (viewRoot instanceof ViewAlbumObject ao) {
            if (ao.isBuilding()) {
                // Don't care, we are not ready anyway
                return;
            }
        }
        synchronized (viewRoot) {
            Map<String, Object> folderImages = (Map<String, Object>) viewRoot.getProperties().get("folderImages");
            if (folderImages != null) {
                // Remove items that are no longer present
                Set<String> usedKeys = TreeCollection.of(viewRoot)
                    .filter(AlbumObject::isFolder).stream()
                    .map(this::keyOf)
                    .collect(Collectors.toSet());
                // Drops entries for folders no longer in the tree; for example, a renamed folder
                // leaves its old path key behind until this runs.
                folderImages.keySet().removeIf(key -> !usedKeys.contains(key));
            }
            viewRoot.getProperties().save();
        }
    }
}
