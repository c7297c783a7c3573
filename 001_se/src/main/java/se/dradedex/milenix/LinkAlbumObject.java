package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import se.dradedex.io.LinkFile;

/**
 * An album object that links to a file or folder elsewhere. A link to an object in the same album
 * (an internal link) shares that object's properties and comment.
 */
public class LinkAlbumObject extends FileAlbumObject {

    private AlbumObject target;

    protected LinkAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
        super(file, parent, factory);
    }

    static FileAlbumObject createInstance(File file, AlbumObject parent, AlbumObjectFactory factory) {
        return new LinkAlbumObject(file, parent, factory);
    }

    @Override
    public boolean isLink() {
        return true;
    }

    /**
     * True if the linked file lies within the album's root folder.
     */
    @Override
    public boolean isInternalLink() {
        return linkedPath().startsWith(rootPath());
    }

    private Path linkedPath() {
        return new File(LinkFile.getResolvedTarget(this).getPath()).toPath().toAbsolutePath().normalize();
    }

    private Path rootPath() {
        return new File(LinkFile.targetOf(getRoot().getFile()).getPath()).toPath().toAbsolutePath().normalize();
    }

    /**
     * The album object this link points to, for an internal link; else null.
     */
    public AlbumObject getTarget() {
        AlbumObject t = target;
        if (t == null && isInternalLink()) {
            t = walk(getRoot(), rootPath().relativize(linkedPath()).toString().replace(File.separatorChar, '/'));
            target = t;
        }
        return t;
    }

    @Override
    public AlbumObjectProperties getProperties() {
        AlbumObject t = getTarget();
        return t != null && t != this ? t.getProperties() : super.getProperties();
    }

    @Override
    public String getComment() {
        AlbumObject t = getTarget();
        return t != null && t != this ? t.getComment() : super.getComment();
    }

    @Override
    public void setComment(String comment) throws IOException {
        AlbumObject t = getTarget();
        if (t != null && t != this) {
            t.setComment(comment);
        } else {
            super.setComment(comment);
        }
    }

    /**
     * Points the link at another file, for a link whose file has gone.
     */
    @Override
    public boolean repairLink(File fromFile) throws IOException {
        file = LinkFile.create(file.getParentFile(), getName(), fromFile);
        invalidate();
        saveEntry();
        firePropertyChange("linkRepaired", null, fromFile);
        return true;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        target = null;
    }
}
