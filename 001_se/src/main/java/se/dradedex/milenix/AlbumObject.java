package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;

import net.milenix.views.View;

import se.dradedex.util.FileFilters;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Orientation;
import se.dradedex.util.PermissionDeniedException;
import se.dradedex.util.Scope;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.NoLinkForward;

/**
 * Represents the folder or file that is presented in the Engine.
 *
 */
public interface AlbumObject extends Transferable, Comparable<AlbumObject> {

    /** Thread pool for loading icons in background. We limit the number of threads that do this
     * concurrently, so that an indefinite number of jobs are not executed in parallel.
     */
    final static ExecutorService iconLoaderPool
            = Executors.newFixedThreadPool( 8, new NamedThreadFactory( "Icon loader" ) );

    public AlbumObject getParent();

    public File getFile();

    public AlbumObjectFactory getFactory();

    public AlbumBean getEngine();

    /**
     * Returns last modified timestamp of this file, but for a link it is the last modified timestamp of the file itself
     * and not the linked file.
     *
     * @return last modified timestamp.
     */
    public long getLastModified();

    /**
     * Returns last modified timestamp of this file, but for a link it is the last modified timestamp of the linked file
     * and not the file itself.
     *
     * @return last modified timestamp.
     */
    public long getMetaLastModified();

    /**
     * Sets timestamp of this file.
     *
     * @param timestamp the new timestamp as number of millis since Jan 1, 1970.
     * @throws java.io.IOException if an input/output error occurs.
     */
    public void setLastModified( long timestamp ) throws IOException;

    /** Returns the real added date of this file.
     * @return the real added date timestamp as number of millis since Jan 1, 1970.
     */
    public long getWhenAdded();

    /** Returns the camera date of this file.
     * @return the camera date timestamp as number of millis since Jan 1, 1970.
     */
    public long getCameraDate();

    /** Sets the camera date of this file. It does not change any EXIF data in the file, only in sidecar
     * data (the Album object properties), it resides in.
     * @param cameraDate
     */
    public void setCameraDate( long cameraDate );
    
    /**
     * Sets fake when added timestamp of this file.
     *
     * @param whenAdded the new fake timestamp as number of millis since Jan 1, 1970.
     * @throws java.io.IOException if an input/output error occurs.
     */
    public void setWhenAdded( long whenAdded ) throws IOException;

    public Image loadImage( boolean bcomplete, Dimension preferredSize ) throws IOException;

    public Image loadImage( boolean bcomplete, Dimension preferredSize, boolean useOriginal ) throws IOException;

    public Image loadImage() throws IOException;

    public String getName();

    public String getKey();

    public String getWebName();

    public boolean setName( String name );

    public String getComment();

    public void setComment( String comment ) throws IOException;

    public String getTitle();

    /**
     * Sets the title of this album object.
     *
     * @param title new title of this album object. If null is passed to this method the title will be removed.
     * @return true if setting title was successful and false if not.
     * @throws java.io.IOException if an input/output error occurs.
     */
    public boolean setTitle( String title ) throws IOException;

    /**
     * Gets rating of this album object.
     *
     * @return rating of this album object. If set to Integer.MAX_VALUE the rating will be the same rating as the
     * closest parent.
     */
    public int getRating();

    /**
     * Sets rating of this album object.
     *
     * @param rating new rating of this album object. To reset to using rating of closest parent, set rating to
     * Integer.MAX_VALUE .
     * @throws java.io.IOException if an input/output error occurs.
     */
    public void setRating( int rating ) throws IOException;

    /**
     * Gets flag of this album object.
     *
     * @return flag of this album object. If set null the flag is the same flag as the closest parent.
     */
    public Flag getFlag();

    /**
     * Sets flag of this album object.
     *
     * @param flag new Flag of this album object.
     * @throws java.io.IOException if an input/output error occurs.
     */
    public void setFlag( Flag flag ) throws IOException;

    /**
     * Gets keywords of this album object.
     *
     * @return keywords of this album object.
     */
    public String getKeywords();

    /**
     * Gets keywords set of this album object.
     *
     * @return keywords set of this album object.
     */
    public Set<String> getKeywordSet();

    /**
     * Sets keywords of this album object.
     *
     * @param keywords new keywords for this album object.
     * @throws java.io.IOException if an input/output error occurs.
     */
    public void setKeywords( String keywords ) throws IOException;

    /**
     * Sets keywords of this album object.
     *
     * @param keywords new keywords for this album object.
     * @throws java.io.IOException if an input/output error occurs.
     */
    default public void setKeywords( Set<String> keywords ) throws IOException {
        // A null set is passed on as a null string rather than being joined, so it has the same
        // effect as calling the String overload with null.
        setKeywords( keywords != null ? StringUtil.setToString( keywords ) : null );
    }

    public AlbumObjectMetadata getMetadata();

    public AlbumObjectProperties getProperties();

    public Attachments getAttachments();

    public XmpManager getXmpManager();

    public void rotateLeft() throws IOException;

    public void rotateRight() throws IOException;

    public Orientation getOrientation();

    public void setOrientation( Orientation orientation ) throws IOException;

    public boolean isIncludeOriginal();

    public void setIncludeOriginal( boolean includeOriginal ) throws IOException;

    public boolean isUseOriginal();

    public void setUseOriginal( boolean includeOriginal ) throws IOException;

    public void delete() throws IOException, PermissionDeniedException;

    public void delete( DeleteOption option, DeleteOption... moreOptions ) throws IOException, PermissionException;

    public AlbumObject createFolder( String name ) throws IOException;

    public AlbumObject createFolder( int index, String name ) throws IOException;

    public AlbumObject createView( View view, int index, String name ) throws IOException;

    public AlbumObject createPage( int index, String name ) throws IOException;

    public AlbumObject createPage( int index, String name, File template ) throws IOException;

    public boolean isDisplayableImage();

    public boolean hasDisplayableImage();

    @NoLinkForward
    default public boolean isLink() {
        // Plain objects are never links; only implementations that override this report true.
        return false;
    }

    @NoLinkForward
    default public boolean isInternalLink() {
        // Same default as isLink: only overriding implementations report an internal link.
        return false;
    }

    public boolean isFolder();

    public Category getCategory();

    public boolean isIncluded();

    public void setIncluded( boolean include ) throws IOException;

    public boolean isHidden();

    default public boolean isView() {
        // Only the presence of the "view" key counts, not its value. AlbumObjectFactory uses this
        // to swap a non-link directory for a ViewAlbumObject.
        return getProperties().containsKey( "view" );
    }

    /**
     * Returns true if given object is within this object. True is also returned if the two objects are the same object.
     *
     * @param object
     * @return
     */
    @NoLinkForward
    public boolean isWithin( AlbumObject object );

    public void setHidden( boolean hidden ) throws IOException;

    public List<AlbumObject> getChildren();

    default public List<AlbumObject> getChildren( boolean ordered ) {
        // This default ignores the ordered flag and returns exactly what getChildren() returns.
        return getChildren();
    }

    default public List<AlbumObject> getChildren( Category ofCategory ) {
        // Categories are compared by identity, so passing null selects children whose category is
        // null.
        try {
            return getChildren().stream().filter( ao -> ao.getCategory() == ofCategory ).collect( Collectors.toList() );
        } catch( NullPointerException ex ) {
            // Rethrown with the file path so the failing object can be identified. The new
            // exception carries only that message, not the original one.
            throw new NullPointerException( "For " + getFile() );
        }
    }

    default public List<AlbumObject> getChildren( Predicate<AlbumObject> filter ) {
        // A null filter also ends up here and gets the same path-only NullPointerException.
        try {
            return getChildren().stream().filter( filter ).collect( Collectors.toList() );
        } catch( NullPointerException ex ) {
            throw new NullPointerException( "For " + getFile() );
        }
    }

    public TreeCollection getDescendants();

    public TreeCollection getDescendants( IncludeOption include, IncludeOption... moreIncludes );

    public AlbumObject getChild( String name );

    public void setChildren( List<AlbumObject> children ) throws IOException;

    public boolean containsName( String name );

    public void moveTo( AlbumObject target ) throws IOException;

    public void moveTo( AlbumObject target, int index ) throws IOException;

    public void moveTo( AlbumObject target, String name ) throws IOException;

    public void moveTo( AlbumObject target, String name, int index ) throws IOException;

    public String getUniqueName( String baseName );

    public boolean repairLink( File fromFile ) throws IOException;

    public void add( List<File> objects ) throws IOException;

    public void add( int index, Set<AlbumObject> objects ) throws IOException;

    public void add( int index, AlbumObject object ) throws IOException;

    public void add( Set<AlbumObject> objects ) throws IOException;

    public void add( AlbumObject object ) throws IOException;

    public Ordering getOrdering();

    public void setOrdering( Ordering ordering ) throws IOException;

    public Ordering getFolderOrdering();

    public void setFolderOrdering( Ordering ordering ) throws IOException;

    public boolean isFoldersFirst();

    public void setFoldersFirst( boolean foldersFirst ) throws IOException;

    public boolean isReverseOrdering();

    public void setReverseOrdering( boolean reverseOrdering ) throws IOException;

    public boolean isReverseFolderOrdering();

    public void setReverseFolderOrdering( boolean reverseFolderOrdering ) throws IOException;

    public void setRepresentingIcon( BufferedImage icon, boolean noSave ) throws IOException;

    public AlbumObject getRepresentingAlbumObject();

    public ImageRenderer getRenderer();

    public AlbumObject getRepresentingAlbumObject( boolean includeProperties );

    public void setRepresentingAlbumObject( AlbumObject representing );

    /**
     * Update the representing icon of this AlbumObject and it's parent.
     */
    public void updateRepresentingIcon();

    /**
     * Invalidates any cached version of icons.
     */
    public void invalidate();

    public ImageIcon getRepresentingIcon( Dimension size, boolean load ) throws IOException;

    public ImageIcon getRepresentingIcon( Dimension size, boolean load, boolean correctOrientation )
            throws IOException;

    public FileFilters.BasicImageInfo getImageInfo() throws IOException;

    /**
     * @return Dimension object that defines the pixel width and height of this image.
     * @throws IOException
     * @see #getSize(boolean)
     */
    public Dimension getSize() throws IOException;

    /**
     * This implementation uses null value as a flag that the info cannot be gotten neither from file or server. Then,
     * if load=false, we will not load the full image but if load=true, that's the only way to do it. So the only thing
     * you have to know to get this right is if any of the resize methods will be called as they also will fetch the
     * info as a side effect. So if they will, set load=false here in order to not load the full image and then
     * initialize it here. Otherwise, set load=true.
     *
     * @param load True if we should require that info must exists to return and if it needs loading.
     * @return Dimension object that defines the pixel width and height of this image.
     * @throws IOException
     */
    public Dimension getSize( boolean load ) throws IOException;

    public File getRepresentingImageFile();

    public String getThumbnailPath();

    public void addPropertyChangeListener( PropertyChangeListener listener );

    public String getPathFromRoot();

    public String getPathFrom( AlbumObject folder );
    
    public Path getPath();

    public AlbumObject getRoot();

    public AlbumObject getViewRoot();

    default boolean isUnderView() {
        AlbumObject viewRoot = getViewRoot();
        // Compared by identity. The view root itself returns false, and so does an object with no
        // view root, so this is true only strictly below a view.
        return viewRoot != null && viewRoot != this;
    }

    public void removePropertyChangeListener( PropertyChangeListener listener );

    public void addPropertyChangeListener( String property, PropertyChangeListener listener );

    public Scope getVars();

    public void setVars( Scope vars );

    public Scope getPathVars( AlbumObject stopAt );

    public void fireModelChanged();

    /**
     * This Enumeration contains the possible ways a list of AlbumObjects can be ordered.
     */
    public enum Ordering {

        /**
         * name and simpleName share a label key, so both show the same text in the UI even though
         * they are distinct orderings.
         */
        name( "ui.nameOrdering" ),
        simpleName( "ui.nameOrdering" ),
        cameraDate( "edit.cameraDateOrdering" ),
        date( "ui.dateOrdering" ),
        addedDate( "edit.addedDateOrdering" ),
        rating( "edit.ratingOrdering" ),
        title( "edit.titleLabel" ),
        comment( "ui.caption" ),
        category( "info.category" ),
        extension( "info.type" ),
        custom( "edit.customOrdering" ),
        milenix( "edit.milenixOrdering" ),
        foldersFirst( "edit.foldersFirst" ),
        ;

        private String key;

        Ordering( String key ) {
            this.key = key;
        }

        /**
         * Gets the normal comparator using this ordering.
         *
         * @return the normal comparator using this ordering.
         */
        public Comparator<AlbumObject> getComparator() {
            // Same as getComparator( false ).
            return getComparator( false );
        }

        /**
         * Gets the normal or reverse comparator using this ordering.
         *
         * @param reverse If true, the reverse comparator will be returned.
         * @return the comparator using this ordering, reverse if wanted.
         */
        public Comparator<AlbumObject> getComparator( boolean reverse ) {
            // The comparator is built by AlbumObjectOrderer. The reverse flag is handed over
            // unchanged.
            return AlbumObjectOrderer.getComparator( this, reverse );
        }

        @Override
        public String toString() {
            // Returns a localized label that varies with the language. Use name() and valueOf()
            // when a stable identifier is needed, since valueOf matches the constant name and not
            // this text.
            return Msg.get( key );
        }

    }

    /**
     * The data flavor for the AlbumObject.
     */
    final static DataFlavor albumObjectFlavor = new DataFlavor( AlbumObject.class, "Album object" );

    /**
     * Returns all folders in the album tree of given folder, including the folder itself if it is a folder. Same as
     * calling {@code treeOf(folder).filter( fld -> fld.isFolder() )}.
     *
     * @param folder
     * @return
     */
    static Stream<AlbumObject> folderTreeOf( AlbumObject folder ) {
        // Walks the whole tree through TreeCollection and keeps folders only. The starting object
        // is included only when it is itself a folder.
        return TreeCollection.of( folder ).stream().filter( fld -> fld.isFolder() );
    }

    /**
     * Returns all objects in the album tree of given folder, including the folder itself.
     *
     * @param folder
     * @return
     */
    static Stream<AlbumObject> treeOf( AlbumObject folder ) {
        // The stream includes the starting object as well as every descendant.
        return TreeCollection.of( folder ).stream();
    }

    default public ElementFactory elements() {
        // A new ElementFactory is created on every call; nothing is cached here.
        return new ElementFactory( this );
    }

}
