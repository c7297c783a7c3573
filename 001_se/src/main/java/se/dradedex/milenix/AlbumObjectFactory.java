package se.dradedex.milenix;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;

import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoNotifier;

import se.dradedex.io.LinkFile;

/**
 * The class used to create the {@link se.dradedex.milenix.AlbumObject AlbumObjects} that makes up the engine.
 * Keeps a {@link se.dradedex.milenix.AlbumFileFilter AlbumFileFilter} that is used by the AlbumObjects.
 *
 */
public class AlbumObjectFactory implements Serializable, PropertyChangeListener {

    /** The reference to the engine.
     * @serial
     */
    AlbumBean engine;

    /** The filename filter used to include/exclude files.
     */
    protected AlbumFileFilter fileFilter;

    /** File filter used to filter the output.
     * @serial
     */
    protected AlbumObjectFilter filter = AlbumObjectFilter.NO_FILTER;

    /**
     * If true, information about images's size will be cached.
     */
    private boolean cacheThumbnails = true;

    /**
     * If true, the hidden property will be read and parsed.
     */
    private boolean includeExcluded = true;

    /**
     * If true, images that do not exists will be represented.
     */
    private boolean includeMissing = true;

    private boolean cached = false;

    private boolean forAlbumMaking = false;

    private boolean ignoreOrdering = false;

    /**
     * Defaults to a dummy notifier, so callers can notify without a null check until a real one is
     * set.
     */
    private UndoNotifier undoNotifier = UndoHandler.getDummyNotifier();

    /**
     * Creates a new instance of AlbumObjectFactory
     */
    public AlbumObjectFactory( AlbumBean engine ) {
        this.engine = engine;
        // The factory listens only for "directory" changes. Those events clear the cached file
        // filter, so it is rebuilt for the new directory.
        engine.addPropertyChangeListener( "directory", this );
    }

    /**
     * Creates a subclass of the AlbumObject class depending on what type of file you supply to it.
     *
     * @param file The file to create a AlbumObject for.
     * @return a subclass of the AlbumObject class.
     */
    public AlbumObject createInstance( File file ) {
        // The cast selects the AlbumObject overload; a bare null would be ambiguous against the
        // FileNamerContext overload.
        return createInstance( file, (AlbumObject) null );
    }

    public AlbumObject createInstance( File file, FileNamerContext context ) {
        return createInstance( file, context.getFolder() );
    }

    public AlbumObject createInstance( File file, AlbumObject parent ) {
        // Dynamic links are resolved only while making the album; otherwise the link file itself
        // is represented.
        if( isForAlbumMaking() && file instanceof LinkFile && ((LinkFile) file).isDynamic() ) {
            // Always replace a dynamic link with linked file when making the album.
            file = ((LinkFile) file).getResolvedLink( engine );
        } 
        // The generic instance is created first, because isLink() and isView() are needed to
        // decide whether to replace it. When it is replaced, this first object is discarded.
        AlbumObject ao = FileAlbumObject.createInstance( file, parent, this );
        if( ao.getFile().isDirectory() && !ao.isLink() && ao.isView() ) {
            ao = new ViewAlbumObject( file, parent, this );
        }
        return ao;
    }

    public boolean isCacheThumbnails() {
        return cacheThumbnails;
    }

    public void setCacheThumbnails( boolean cacheThumbnails ) {
        this.cacheThumbnails = cacheThumbnails;
    }

    public boolean isIncludeExcluded() {
        return includeExcluded;
    }

    public void setIncludeExcluded( boolean includeExcluded ) {
        this.includeExcluded = includeExcluded;
    }

    public boolean isIncludeMissing() {
        return includeMissing;
    }

    public void setIncludeMissing( boolean includeMissing ) {
        this.includeMissing = includeMissing;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached( boolean cached ) {
        this.cached = cached;
    }

    public boolean isForAlbumMaking() {
        return forAlbumMaking;
    }

    /**
     * Package-private, so only code in this package can switch album-making mode.
     */
    void setForAlbumMaking( boolean forAlbumMaking ) {
        this.forAlbumMaking = forAlbumMaking;
    }

    public boolean isIgnoreOrdering() {
        return ignoreOrdering;
    }

    public void setIgnoreOrdering( boolean ignoreOrdering ) {
        this.ignoreOrdering = ignoreOrdering;
    }

    public AlbumFileFilter getFileFilter() {
        // Created lazily and recreated on the next call after propertyChange has cleared it.
        if( fileFilter == null ) {
            fileFilter = new AlbumFileFilter( engine );
        }
        return fileFilter;
    }

    public AlbumObjectFilter getFilter() {
        return filter;
    }

    public void setFilter( final AlbumObjectFilter filter ) {
        if( filter == null ) {
            // Null is rejected; use AlbumObjectFilter.NO_FILTER to get no filtering.
            throw new IllegalArgumentException( "filter may not be null" );
        }
        this.filter = filter;
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        //Invalidate the fileFilter
        fileFilter = null;
    }

    public UndoNotifier getUndoNotifier() {
        return undoNotifier;
    }

    public void setUndoNotifier( UndoNotifier undoNotifier ) {
        this.undoNotifier = undoNotifier;
    }

    Object getEngine() {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

}
