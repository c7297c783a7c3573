package se.dradedex.milenix;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Chains all folders of the album, in the order of the album tree, and all slides of the album
 * likewise, so the last slide of a folder leads to the first slide of the next folder.
 */
public class FullTreeChainedObjects extends ChainedObjects {

    private Chain folders;
    private Chain slides;

    public FullTreeChainedObjects(AlbumObject root, AlbumBean engine) {
        super(root, engine);
    }

    @Override
    protected synchronized Chain chainOf(AlbumObject ao, boolean folder) {
        if (folders == null) {
            List<AlbumObject> all = new TreeCollection(root, EnumSet.noneOf(IncludeOption.class)).stream().collect(Collectors.toList());
            folders = new Chain(all.stream().filter(AlbumObject::isFolder).collect(Collectors.toList()));
            slides = new Chain(all.stream().filter(this::hasSlide).collect(Collectors.toList()));
        }
        return folder ? folders : slides;
    }
}
