package se.dradedex.milenix;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import com.drew.metadata.Metadata;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mp4.Mp4Directory;

import net.milenix.jlibraw.RAWImageReadParam;
import net.milenix.undo.UndoableNamedEdit;
import net.milenix.views.View;

import se.dradedex.dnd.FlavorTransferable;
import se.dradedex.io.LinkFile;
import se.dradedex.io.RenamedFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.Orientation;
import se.dradedex.util.PermissionDeniedException;
import se.dradedex.util.Platform;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;
import se.dradedex.util.StringUtil;

/**
 * The common implementation of album objects. What the user sets on an object (title, rating,
 * flag, keywords, orientation settings, ordering of a folder) is kept in its
 * {@link AlbumObjectProperties}; the comment in the comments file of its folder; the order, added
 * date, camera date and exclusion in the albumfiles list of its parent folder. How the children of
 * a folder are found is left to the subclasses.
 */
public abstract class AlbumObjectImpl implements AlbumObject {

    /** The property holding the path (from the folder) of a folder's chosen representing object. */
    private static final String REPRESENTING = "representingObject";

    /** Right turns and left turns, indexed by the EXIF value of the orientation minus one. */
    private static final int[] RIGHT = { 6, 7, 8, 5, 2, 3, 4, 1 }, LEFT = { 8, 5, 6, 7, 4, 1, 2, 3 };

    /** Set while an undo or redo runs, so that the edits it makes are not recorded again. */
    private static final ThreadLocal<Boolean> undoing = ThreadLocal.withInitial(() -> false);

    protected File file;
    protected AlbumObject parent;
    protected final AlbumObjectFactory factory;
    protected AlbumObjectOrderer orderer;

    boolean included = true;
    /** Millis, 0 when unknown. */
    long whenAdded;
    /** Millis, null or 0 when not set. */
    Long cameraDate;

    private volatile long lastRefreshed;
    private Scope vars;
    private AlbumObjectProperties properties;
    private AlbumObjectMetadata metadata;
    private Attachments attachments;
    private XmpManager xmpManager;
    private ImageRenderer renderer;
    private FileFilters.BasicImageInfo imageInfo;
    private Category category;
    private String comment;
    private AlbumObject rep;
    private BufferedImage repIcon;
    private boolean noRepImage;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /** Held here, as the properties only keep weak references to their listeners. */
    private final PropertyChangeListener propertiesListener = evt -> firePropertyChange("properties", null, null);

    protected AlbumObjectImpl(File file, AlbumObject parent, AlbumObjectFactory factory) {
        this.file = file;
        this.parent = parent;
        this.factory = factory;
        orderer = new AlbumObjectOrderer(this);
    }

    /**
     * The children of a folder by their keys.
     */
    protected static class NameMap extends HashMap<String, AlbumObject> {
    }

    /**
     * The children of this folder by their keys, or null if this is no folder.
     */
    protected abstract NameMap getNameMap();

    @Override
    public AlbumObject getParent() {
        return parent;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public AlbumObjectFactory getFactory() {
        return factory;
    }

    @Override
    public AlbumBean getEngine() {
        return factory.engine;
    }

    /**
     * The file on disk: the file itself, or the file a renamed file stands for.
     */
    File realFile() {
        return file instanceof RenamedFile ? ((RenamedFile) file).getTarget() : file;
    }

    /**
     * The folder holding the side files (properties, attachments, icons) of a file.
     */
    public static File getMilenixFolder(File f) {
        return new File(f.getParentFile(), ControlFiles.MILENIX_DIR);
    }

    /**
     * The key of a name in a folder: the name itself, ignoring case where the file system does.
     */
    static String keyOf(String name) {
        return Platform.isLinux() ? name : name.toLowerCase();
    }

    /**
     * Walks from an object down a path of names separated by "/".
     *
     * @return the object at the path, or null if a name is missing
     */
    static AlbumObject walk(AlbumObject from, String path) {
        AlbumObject ao = from;
        for (String name : path.split("/")) {
            if (ao == null) {
                break;
            }
            if (!name.isEmpty()) {
                ao = ao.getChild(name);
            }
        }
        return ao;
    }

    // ---- State kept for the folder listing

    /**
     * When the children of this folder were last read from disk.
     */
    public long getLastRefreshed() {
        return lastRefreshed;
    }

    /**
     * Marks the children as read now, so a change of the folder's date that this program made
     * does not cause a new read.
     */
    void markAsClean() {
        lastRefreshed = System.currentTimeMillis();
    }

    void setRep(AlbumObject rep) {
        this.rep = rep;
    }

    /**
     * True if this object or a folder above it is excluded from the album.
     */
    public boolean isEffectivelyExcluded() {
        return !isIncluded() || parent instanceof AlbumObjectImpl && ((AlbumObjectImpl) parent).isEffectivelyExcluded();
    }

    /**
     * Writes the entry of this object (name, added date, camera date, exclusion) to the list of its
     * parent folder.
     */
    void saveEntry() throws IOException {
        if (parent != null) {
            List<AlbumObject> list = new ArrayList<>(parent.getChildren());
            list.replaceAll(ao -> ao.equals(this) ? this : ao);
            parent.setChildren(list);
        }
    }

    void removeChild(AlbumObject ao) throws IOException {
        List<AlbumObject> list = new ArrayList<>(getChildren());
        if (list.remove(ao)) {
            setChildren(list);
        }
    }

    // ---- Dates

    @Override
    public long getLastModified() {
        return file.lastModified();
    }

    @Override
    public long getMetaLastModified() {
        return LinkFile.getResolvedTarget(this).lastModified();
    }

    @Override
    public void setLastModified(long timestamp) throws IOException {
        if (!realFile().setLastModified(timestamp)) {
            throw new IOException("Can't set the date of " + file);
        }
    }

    @Override
    public long getWhenAdded() {
        return whenAdded != 0 ? whenAdded : getMetaLastModified();
    }

    @Override
    public void setWhenAdded(long whenAdded) throws IOException {
        long old = this.whenAdded;
        this.whenAdded = whenAdded;
        saveEntry();
        firePropertyChange("whenAdded", old, whenAdded);
    }

    @Override
    public long getCameraDate() {
        if (cameraDate != null && cameraDate != 0) {
            return cameraDate;
        }
        long date = getMetadata().getCameraDate();
        return date != 0 ? date : getMetaLastModified();
    }

    @Override
    public void setCameraDate(long cameraDate) {
        Long old = this.cameraDate;
        this.cameraDate = cameraDate;
        try {
            saveEntry();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        firePropertyChange("cameraDate", old, cameraDate);
    }

    // ---- Images

    @Override
    public Image loadImage(boolean bcomplete, Dimension preferredSize) throws IOException {
        return loadImage(bcomplete, preferredSize, false);
    }

    /**
     * Loads the representing image (or with useOriginal the object's own file) turned upright. If
     * a size is given the image is scaled to fit it; unless bcomplete, a subsampled image is read
     * for that, which is faster.
     */
    @Override
    public Image loadImage(boolean bcomplete, Dimension preferredSize, boolean useOriginal) throws IOException {
        File f = useOriginal ? LinkFile.getResolvedTarget(this) : getImageOrIcon();
        if (f == null || !f.exists()) {
            throw new IOException("No image for " + file);
        }
        return readImage(f, preferredSize, bcomplete, true);
    }

    @Override
    public Image loadImage() throws IOException {
        return loadImage(true, null);
    }

    private BufferedImage readImage(File f, Dimension size, boolean complete, boolean upright) throws IOException {
        int subsampling = size != null && !complete
                ? FileFilters.calculateSubsamplingByScale(FileFilters.getBasicImageInfo(f), size) : 1;
        BufferedImage bi = FileFilters.loadImage(f, subsampling);
        if (upright) {
            bi = f.equals(LinkFile.getResolvedTarget(this)) ? GenericRotationSupport.adjustOrientation(bi, this)
                    : RotationSupport.adjustOrientation(bi, f);
        }
        return size != null ? scale(bi, size) : bi;
    }

    private static BufferedImage scale(BufferedImage bi, Dimension size) {
        Dimension d = GraphicsUtilities.fitWithinBounds(bi.getWidth(), bi.getHeight(), size);
        if (d.width >= bi.getWidth() && d.height >= bi.getHeight()) {
            return bi;
        }
        return GraphicsUtilities.getFasterScaledInstance(bi, Math.max(d.width, 1), Math.max(d.height, 1),
                RenderingHints.VALUE_INTERPOLATION_BICUBIC, true);
    }

    @Override
    public boolean isDisplayableImage() {
        return getCategory() == Category.image && LinkFile.exists(file, getEngine());
    }

    @Override
    public boolean hasDisplayableImage() {
        return getRepresentingImageFile() != null;
    }

    /**
     * The file of a stored representing image of a file, such as a frame of a video or the image
     * of a web location.
     */
    private static File iconFileOf(File f) {
        return new File(getMilenixFolder(f), f.getName() + ".jpg");
    }

    /**
     * The cached icon of an image file, for the given size.
     */
    private static File iconCacheOf(File image, Dimension size, boolean upright) {
        return new File(new File(getMilenixFolder(image), "thumbs"),
                image.getName() + "-" + size.width + "x" + size.height + (upright ? "" : "-raw") + ".jpg");
    }

    private static void deleteIconCache(File image) {
        File[] cached = new File(getMilenixFolder(image), "thumbs").listFiles((dir, name) -> name.startsWith(image.getName() + "-"));
        if (cached != null) {
            for (File f : cached) {
                f.delete();
            }
        }
    }

    /**
     * The image file that shows this object: an attached image, the image itself, the
     * representing image of a folder's content, or a stored image (a video frame, the image of a
     * web location).
     *
     * @return the file, or null if nothing shows this object
     */
    @Override
    public File getRepresentingImageFile() {
        File attached = getAttachments().get(Attachments.Type.IMAGE);
        if (attached != null && attached.exists()) {
            return attached;
        }
        Category cat = getCategory();
        if (cat == Category.image) {
            File f = LinkFile.getResolvedTarget(this);
            return f.exists() ? f : null;
        }
        if (isFolder()) {
            AlbumObject r = getRepresentingAlbumObject();
            return r != null && r != this ? r.getRepresentingImageFile() : null;
        }
        File f = iconFileOf(realFile());
        if (!f.exists() && !noRepImage) {
            try {
                if (cat == Category.video) {
                    AlbumObjectProperties props = getProperties();
                    if (props.get(AlbumObjectProperties.VIDEO_DURATION) == null && videoDuration() != null) {
                        props.put(AlbumObjectProperties.VIDEO_DURATION, videoDuration());
                        props.save(false);
                    }
                    f.getParentFile().mkdirs();
                    getEngine().getVideoProcessor().createThumbnailFile(LinkFile.getResolvedTarget(this), f,
                            props.get(AlbumObjectProperties.VIDEO_POSITION, null));
                } else if (cat == Category.webLocation) {
                    String uri = (String) getProperties().get(AlbumObjectProperties.IMAGE_URI);
                    if (uri != null && !uri.isEmpty()) {
                        URLConnection c = new URL(uri).openConnection();
                        c.setConnectTimeout(10000);
                        c.setReadTimeout(10000);
                        BufferedImage bi;
                        try (InputStream in = c.getInputStream()) {
                            bi = ImageIO.read(in);
                        }
                        if (bi != null) {
                            f.getParentFile().mkdirs();
                            FileFilters.saveImage(bi, f, "jpg", getEngine(), null);
                        }
                    }
                }
            } catch (Exception ex) {
                // Not tried again until the object is invalidated
                noRepImage = true;
                MileNix.logger.fine("No representing image for " + file + ": " + ex);
            }
        }
        return f.exists() ? f : null;
    }

    /**
     * The representing image file, or where there is none the icon of the object's type, as
     * {@link #getRepresentingIcon(Dimension, boolean, boolean)} shows it; null if neither exists.
     */
    private File getImageOrIcon() {
        File f = getRepresentingImageFile();
        if (f == null) {
            f = FileFilters.getIconFor(realFile(), getEngine());
        }
        return f != null && f.exists() ? f : null;
    }

    /**
     * The length of a video as its metadata gives it, or null.
     */
    private TimeCode videoDuration() {
        Metadata md = getMetadata().getMetadata();
        if (md == null) {
            return null;
        }
        QuickTimeDirectory qt = md.getFirstDirectoryOfType(QuickTimeDirectory.class);
        Mp4Directory mp4 = md.getFirstDirectoryOfType(Mp4Directory.class);
        Double seconds = qt != null ? qt.getDoubleObject(QuickTimeDirectory.TAG_DURATION_SECONDS)
                : mp4 != null ? mp4.getDoubleObject(Mp4Directory.TAG_DURATION_SECONDS) : null;
        return seconds != null ? new TimeCode(Math.round(seconds * 1000)) : null;
    }

    @Override
    public void setRepresentingIcon(BufferedImage icon, boolean noSave) throws IOException {
        repIcon = icon;
        if (!noSave) {
            File f = iconFileOf(realFile());
            f.getParentFile().mkdirs();
            FileFilters.saveImage(icon, f, "jpg", getEngine(), null);
        }
        updateRepresentingIcon();
    }

    @Override
    public ImageIcon getRepresentingIcon(Dimension size, boolean load) throws IOException {
        return getRepresentingIcon(size, load, true);
    }

    /**
     * The icon of this object, fitting the given size. Icons of images are cached on disk if the
     * factory wants that.
     *
     * @param load if true, the complete image is read and scaled, else a faster subsampled one
     * @param correctOrientation if true, the image is turned upright
     */
    @Override
    public ImageIcon getRepresentingIcon(Dimension size, boolean load, boolean correctOrientation) throws IOException {
        if (repIcon != null) {
            return new ImageIcon(scale(repIcon, size));
        }
        File f = getRepresentingImageFile();
        if (f == null) {
            File icon = FileFilters.getIconFor(realFile(), getEngine());
            BufferedImage bi = icon != null && icon.exists() ? ImageIO.read(icon) : null;
            if (bi == null) {
                throw new IOException("No icon for " + file);
            }
            return new ImageIcon(scale(bi, size));
        }
        File cache = iconCacheOf(f, size, correctOrientation);
        boolean caching = factory.isCacheThumbnails();
        if (caching && cache.lastModified() > f.lastModified()) {
            BufferedImage bi = ImageIO.read(cache);
            if (bi != null) {
                return new ImageIcon(bi);
            }
        }
        BufferedImage bi = readImage(f, size, load, correctOrientation);
        if (caching) {
            try {
                cache.getParentFile().mkdirs();
                FileFilters.saveImage(bi, cache, "jpg", getEngine(), null);
            } catch (IOException ex) {
                MileNix.logger.fine("Can't cache icon " + cache + ": " + ex);
            }
        }
        return new ImageIcon(bi);
    }

    /**
     * True if an icon of the given quality is at hand without reading the image.
     */
    public boolean isCached(Config.ThumbnailQuality quality) {
        if (repIcon != null) {
            return true;
        }
        File f = getRepresentingImageFile();
        return f != null && factory.isCacheThumbnails() && iconCacheOf(f, quality.getBounds(), true).lastModified() > f.lastModified();
    }

    @Override
    public void updateRepresentingIcon() {
        // The image is not made here if it is missing, so only the image of an image or a folder is
        // looked up
        boolean image = isFolder() || getCategory() == Category.image;
        for (File f : new File[] { getAttachments().get(Attachments.Type.IMAGE), iconFileOf(realFile()), image ? getRepresentingImageFile() : null }) {
            if (f != null) {
                deleteIconCache(f);
            }
        }
        imageInfo = null;
        noRepImage = false;
        firePropertyChange("imageUpdated", null, null);
        if (parent instanceof AlbumObjectImpl) {
            AlbumObjectImpl p = (AlbumObjectImpl) parent;
            p.rep = null;
            p.firePropertyChange("imageUpdated", null, null);
        }
    }

    @Override
    public FileFilters.BasicImageInfo getImageInfo() throws IOException {
        FileFilters.BasicImageInfo ii = imageInfo;
        if (ii == null) {
            File f = getImageOrIcon();
            if (f == null) {
                throw new IOException("No image for " + file);
            }
            imageInfo = ii = FileFilters.getBasicImageInfo(f);
        }
        return ii;
    }

    @Override
    public Dimension getSize() throws IOException {
        return getSize(true);
    }

    @Override
    public Dimension getSize(boolean load) throws IOException {
        if (getCategory() == Category.video) {
            Object w = getProperties().get(AlbumObjectProperties.VIDEO_WIDTH), h = getProperties().get(AlbumObjectProperties.VIDEO_HEIGHT);
            if (w instanceof Integer && h instanceof Integer) {
                return new Dimension((Integer) w, (Integer) h);
            }
        }
        try {
            FileFilters.BasicImageInfo ii = getImageInfo();
            return getOrientation().isRotated() ? new Dimension(ii.height, ii.width) : new Dimension(ii.width, ii.height);
        } catch (IOException ex) {
            if (!load) {
                return null;
            }
            Image im = loadImage();
            return new Dimension(im.getWidth(null), im.getHeight(null));
        }
    }

    @Override
    public String getThumbnailPath() {
        AlbumObject r = isFolder() ? getRepresentingAlbumObject() : this;
        if (r == null || r.getParent() == null) {
            return null;
        }
        String dir = r.getParent().getPathFromRoot();
        return (dir.isEmpty() ? "" : dir + "/") + getEngine().getThumbnailDirectory() + "/"
                + getEngine().getTargetThumbName(r.getFile());
    }

    @Override
    public ImageRenderer getRenderer() {
        if (renderer == null) {
            renderer = new ImageRenderer(this);
        }
        return renderer;
    }

    // ---- Representing object

    @Override
    public AlbumObject getRepresentingAlbumObject() {
        return getRepresentingAlbumObject(true);
    }

    /**
     * The object whose image represents this one: for a folder the chosen one (read from the
     * properties if includeProperties), else the first object in it with an image; for other
     * objects the object itself.
     */
    @Override
    public AlbumObject getRepresentingAlbumObject(boolean includeProperties) {
        if (!isFolder()) {
            return this;
        }
        AlbumObject r = rep;
        if (r != null) {
            return r;
        }
        if (includeProperties) {
            r = chosenRep();
        }
        if (r == null) {
            for (AlbumObject c : getChildren()) {
                if (!c.isIncluded() || c.isHidden()) {
                    continue;
                }
                AlbumObject cr = !c.isFolder() ? (c.hasDisplayableImage() ? c : null)
                        : c.isLink() ? null : c.getRepresentingAlbumObject(includeProperties);
                if (cr != null) {
                    r = cr;
                    break;
                }
            }
        }
        rep = r;
        return r;
    }

    private AlbumObject chosenRep() {
        String path = (String) getProperties().get(REPRESENTING);
        return path != null ? walk(this, path) : null;
    }

    @Override
    public void setRepresentingAlbumObject(AlbumObject representing) {
        AlbumObject old = rep;
        AlbumObjectProperties props = getProperties();
        if (representing == null) {
            props.remove(REPRESENTING);
        } else {
            props.putHidden(REPRESENTING, representing.getPathFrom(this));
        }
        props.save(false);
        rep = representing;
        firePropertyChange("representingAlbumObject", old, representing);
        updateRepresentingIcon();
    }

    /**
     * True if this object is the chosen representing object of its folder.
     */
    public boolean isClosestRepObject() {
        return parent instanceof AlbumObjectImpl && equals(((AlbumObjectImpl) parent).chosenRep());
    }

    // ---- Names

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getKey() {
        return keyOf(getName());
    }

    @Override
    public String getWebName() {
        return getName();
    }

    /**
     * Renames the object: the file and its side files, or for a link only the link.
     *
     * @return false if the name is taken or the file can't be renamed
     */
    @Override
    public boolean setName(String name) {
        String old = getName();
        if (name == null || name.isEmpty() || name.equals(old)
                || parent != null && !keyOf(name).equals(getKey()) && parent.containsName(name)) {
            return false;
        }
        File dest;
        if (isLinkFile(file)) {
            dest = new LinkFile(file.getParentFile(), name, ((LinkFile) file).getTarget());
        } else {
            File real = realFile();
            dest = new File(real.getParentFile(), name);
            List<File> from = sidecars(real), to = sidecars(dest);
            if (!real.renameTo(dest)) {
                return false;
            }
            for (int i = 0; i < from.size(); i++) {
                from.get(i).renameTo(to.get(i));
            }
        }
        file = dest;
        forgetFile();
        try {
            saveEntry();
        } catch (IOException ex) {
            MileNix.logger.warning("Can't save the entry of " + file + ": " + ex);
        }
        firePropertyChange("name", old, name);
        undoable("edit.renameFile", () -> setName(old), () -> setName(name));
        return true;
    }

    private static boolean isLinkFile(File f) {
        return f instanceof LinkFile && !(f instanceof RenamedFile);
    }

    /**
     * The side files of a file, which follow it when it is renamed, moved or deleted. Those of a
     * folder are inside it, all but its stored icon.
     */
    private static List<File> sidecars(File f) {
        List<File> list = new ArrayList<>(List.of(iconFileOf(f)));
        if (!f.isDirectory()) {
            list.add(AlbumObjectProperties.getPropertyFile(f));
            list.add(Attachments.getAttachmentsDir(f));
        }
        return list;
    }

    /**
     * Forgets what was read for the old file after the file has changed.
     */
    private void forgetFile() {
        if (properties != null) {
            properties.removePropertyChangeListener(propertiesListener);
        }
        properties = null;
        metadata = null;
        imageInfo = null;
        category = null;
        comment = null;
        xmpManager = null;
        renderer = null;
        rep = null;
        noRepImage = false;
    }

    @Override
    public String getUniqueName(String baseName) {
        if (!containsName(baseName)) {
            return baseName;
        }
        int dot = baseName.lastIndexOf('.');
        String base = dot > 0 ? baseName.substring(0, dot) : baseName, ext = dot > 0 ? baseName.substring(dot) : "";
        for (int i = 2;; i++) {
            String name = base + "-" + i + ext;
            if (!containsName(name)) {
                return name;
            }
        }
    }

    @Override
    public boolean containsName(String name) {
        return getChild(name) != null || new File(file, name).exists();
    }

    @Override
    public AlbumObject getChild(String name) {
        NameMap map = getNameMap();
        return map != null ? map.get(keyOf(name)) : null;
    }

    // ---- Comment, title and the other user settings

    /**
     * The comment of this object: the one the user gave, else for an image the one embedded in
     * it.
     */
    @Override
    public String getComment() {
        String c = comment;
        if (c == null) {
            c = readComments().getProperty(commentKey());
            if (c == null) {
                c = getCategory() == Category.image ? getEngine().readEmbeddedComment(this) : "";
            }
            comment = c;
        }
        return c;
    }

    @Override
    public void setComment(String comment) throws IOException {
        String old = getComment();
        File f = commentsFile();
        synchronized (AlbumObjectImpl.class) {
            Properties p = loadComments();
            if (comment == null || comment.isEmpty()) {
                p.remove(commentKey());
            } else {
                p.setProperty(commentKey(), comment);
            }
            f.getParentFile().mkdirs();
            try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
                p.store(w, null);
            }
        }
        this.comment = null;
        firePropertyChange("comment", old, comment);
        undoable("ui.caption", () -> setComment(old), () -> setComment(comment));
    }

    /**
     * Comments are kept per folder: those of files in their folder's file under their names, that
     * of a folder in its own file under ".".
     */
    private File commentsFile() {
        File real = realFile();
        return ControlFiles.comments(isFolder() ? real : real.getParentFile());
    }

    private String commentKey() {
        return isFolder() ? "." : realFile().getName();
    }

    private Properties readComments() {
        try {
            return loadComments();
        } catch (IOException ex) {
            MileNix.logger.warning("Can't read " + commentsFile() + ": " + ex);
            return new Properties();
        }
    }

    private Properties loadComments() throws IOException {
        Properties p = new Properties();
        File f = commentsFile();
        if (f.exists()) {
            try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    /**
     * The title the user gave, else for an image the one embedded in it, else "".
     */
    @Override
    public String getTitle() {
        String t = (String) getProperties().get(AlbumObjectProperties.TITLE);
        if (t == null && getCategory() == Category.image && getEngine().getTitleSource() != null) {
            t = getEngine().getTitleSource().getTitle(this);
        }
        return t != null ? t : "";
    }

    @Override
    public boolean setTitle(String title) throws IOException {
        return setProperty("title", "edit.titleLabel", AlbumObjectProperties.TITLE, title == null || title.isEmpty() ? null : title);
    }

    /**
     * Sets one of the user's properties, saves it, tells the listeners and records it for undo.
     * Nothing is done if the value is unchanged.
     *
     * @param value the new value, or null to remove the property
     * @return false if the properties couldn't be saved
     */
    private boolean setProperty(String event, String editName, String key, Object value) {
        AlbumObjectProperties props = getProperties();
        Object old = props.get(key);
        if (Objects.equals(old, value)) {
            return true;
        }
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
        boolean saved = props.save(false);
        firePropertyChange(event, old, value);
        if (editName != null) {
            undoable(editName, () -> setProperty(event, editName, key, old), () -> setProperty(event, editName, key, value));
        }
        return saved;
    }

    @Override
    public int getRating() {
        Object r = getProperties().get(AlbumObjectProperties.RATING);
        if (!(r instanceof Integer)) {
            return 0;
        }
        return (Integer) r != Integer.MAX_VALUE ? (Integer) r : parent != null ? parent.getRating() : 0;
    }

    @Override
    public void setRating(int rating) throws IOException {
        setProperty("rating", "edit.rating", AlbumObjectProperties.RATING, rating != 0 ? rating : null);
    }

    /**
     * The flag set on this object, else that of the closest folder above with one.
     */
    @Override
    public Flag getFlag() {
        Object f = getProperties().get(AlbumObjectProperties.FLAG);
        if (f != null) {
            return Flag.valueOf(f.toString());
        }
        return parent != null ? parent.getFlag() : Flag.NoFlag;
    }

    @Override
    public void setFlag(Flag flag) throws IOException {
        setProperty("flag", "edit.flag", AlbumObjectProperties.FLAG, flag != null ? flag.name() : null);
    }

    @Override
    public String getKeywords() {
        return getProperties().get(AlbumObjectProperties.KEYWORDS, "");
    }

    @Override
    public Set<String> getKeywordSet() {
        return StringUtil.stringToSet(getKeywords());
    }

    @Override
    public void setKeywords(String keywords) throws IOException {
        setProperty("keywords", "edit.keywords", AlbumObjectProperties.KEYWORDS, keywords == null || keywords.isEmpty() ? null : keywords);
    }

    @Override
    public boolean isIncludeOriginal() {
        return Boolean.TRUE.equals(getProperties().get(AlbumObjectProperties.INCLUDE_ORIGINAL));
    }

    @Override
    public void setIncludeOriginal(boolean includeOriginal) throws IOException {
        setProperty("includeOriginal", "edit.includeOriginal", AlbumObjectProperties.INCLUDE_ORIGINAL, includeOriginal ? true : null);
    }

    @Override
    public boolean isUseOriginal() {
        return Boolean.TRUE.equals(getProperties().get(AlbumObjectProperties.USE_ORIGINAL));
    }

    @Override
    public void setUseOriginal(boolean useOriginal) throws IOException {
        setProperty("useOriginal", null, AlbumObjectProperties.USE_ORIGINAL, useOriginal ? true : null);
    }

    @Override
    public boolean isHidden() {
        return Boolean.TRUE.equals(getProperties().get(AlbumObjectProperties.HIDDEN));
    }

    @Override
    public void setHidden(boolean hidden) throws IOException {
        setProperty("hidden", "edit.hide", AlbumObjectProperties.HIDDEN, hidden ? true : null);
    }

    @Override
    public boolean isIncluded() {
        return included;
    }

    @Override
    public void setIncluded(boolean include) throws IOException {
        if (include == included) {
            return;
        }
        included = include;
        saveEntry();
        firePropertyChange("included", !include, include);
        undoable(include ? "edit.include" : "edit.exclude", () -> setIncluded(!include), () -> setIncluded(include));
    }

    /**
     * The RAW development settings of this image, or null for the defaults.
     */
    public RAWImageReadParam getRAWSettings() {
        return (RAWImageReadParam) getProperties().get(AlbumObjectProperties.IMAGE_READ_PARAM);
    }

    /**
     * Sets the RAW development settings, or with null goes back to the defaults.
     */
    public void setRAWSettings(RAWImageReadParam settings) {
        setProperty("rawSettings", null, AlbumObjectProperties.IMAGE_READ_PARAM, settings);
        updateRepresentingIcon();
    }

    /**
     * Sets the RAW development settings as an edit that can be undone back to the last ones.
     */
    public void setRAWSettings(RAWImageReadParam settings, RAWImageReadParam last) {
        AlbumObjectProperties props = getProperties();
        if (settings == null) {
            props.remove(AlbumObjectProperties.IMAGE_READ_PARAM);
        } else {
            props.put(AlbumObjectProperties.IMAGE_READ_PARAM, settings);
        }
        props.save(false);
        firePropertyChange("rawSettings", last, settings);
        updateRepresentingIcon();
        undoable("ui.rawSettings", () -> setRAWSettings(last), () -> setRAWSettings(settings));
    }

    // ---- Orientation

    @Override
    public void rotateLeft() throws IOException {
        setOrientation(Orientation.fromValue(LEFT[getOrientation().getValue() - 1]));
    }

    @Override
    public void rotateRight() throws IOException {
        setOrientation(Orientation.fromValue(RIGHT[getOrientation().getValue() - 1]));
    }

    @Override
    public Orientation getOrientation() {
        return GenericRotationSupport.getOrientation(this);
    }

    @Override
    public void setOrientation(Orientation orientation) throws IOException {
        Orientation old = getOrientation();
        GenericRotationSupport.setOrientation(orientation, this);
        firePropertyChange("orientation", old, orientation);
        updateRepresentingIcon();
        undoable("edit.rotate", () -> setOrientation(old), () -> setOrientation(orientation));
    }

    // ---- Kinds of objects

    @Override
    public boolean isFolder() {
        // An empty image directory is no folder, though java.io.File takes "" for the working directory
        return !file.getPath().isEmpty() && file.isDirectory();
    }

    @Override
    public Category getCategory() {
        Category c = category;
        if (c == null) {
            if (isFolder()) {
                c = isView() ? Category.view : Category.folder;
            } else if (FileFilters.isFileSupported(file)) {
                c = Category.image;
            } else if (getEngine().getVideoProcessor().isFormatSupported(file)) {
                c = Category.video;
            } else {
                FileFilters.FileType ft = FileFilters.getFileType(file);
                String type = ft != null ? ft.name : "";
                c = FileFilters.AUDIO_FILE.equals(type) ? Category.audio
                        : FileFilters.WEB_PAGE_TEMPLATE.equals(type) ? Category.webPage
                        : FileFilters.WEB_LOCATION.equals(type) ? Category.webLocation
                        : FileFilters.FLASH_VIDEO.equals(type) ? Category.video : Category.other;
            }
            category = c;
        }
        return c;
    }

    @Override
    public boolean isWithin(AlbumObject object) {
        for (AlbumObject ao = object; ao != null; ao = ao.getParent()) {
            if (equals(ao)) {
                return true;
            }
        }
        return false;
    }

    // ---- Metadata and side data

    @Override
    public AlbumObjectMetadata getMetadata() {
        AlbumObjectMetadata md = metadata;
        if (md == null) {
            try {
                metadata = md = AlbumObjectMetadata.getInstance(LinkFile.getResolvedTarget(this));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return md;
    }

    @Override
    public AlbumObjectProperties getProperties() {
        AlbumObjectProperties p = properties;
        if (p == null) {
            synchronized (this) {
                p = properties;
                if (p == null) {
                    properties = p = AlbumObjectProperties.getInstance(this);
                    p.addPropertyChangeListener(propertiesListener);
                }
            }
        }
        return p;
    }

    /**
     * The properties if they have been read, else null.
     */
    public AlbumObjectProperties peekProperties() {
        return properties;
    }

    /**
     * The legacy properties of this folder, from its meta file.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> getFolderProperties() throws IOException {
        return AlbumBean.getFolderProperties(realFile());
    }

    @Override
    public Attachments getAttachments() {
        if (attachments == null) {
            attachments = new Attachments(this);
        }
        return attachments;
    }

    /**
     * The XMP data of an image, or null for other objects or if it can't be read.
     */
    @Override
    public XmpManager getXmpManager() {
        if (xmpManager == null && getCategory() == Category.image) {
            try {
                xmpManager = new XmpManager(LinkFile.getResolvedTarget(this));
            } catch (Exception ex) {
                MileNix.logger.fine("No XMP data for " + file + ": " + ex);
            }
        }
        return xmpManager;
    }

    // ---- Deleting

    @Override
    public void delete() throws IOException, PermissionDeniedException {
        delete(EnumSet.noneOf(DeleteOption.class));
    }

    @Override
    public void delete(DeleteOption option, DeleteOption... moreOptions) throws IOException {
        delete(EnumSet.of(option, moreOptions));
    }

    /**
     * Deletes the file and its side files (of a link only the link and its side files) and takes
     * the object out of its folder.
     */
    private void delete(Set<DeleteOption> options) throws IOException {
        File real = realFile();
        if (!options.contains(DeleteOption.KEEP_PROPERTIES)) {
            for (File f : sidecars(real)) {
                deleteTree(f.toPath());
            }
        }
        if (!isLink() && real.exists()) {
            if (options.contains(DeleteOption.TO_TRASH) && Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
                if (!Desktop.getDesktop().moveToTrash(real)) {
                    throw new PermissionDeniedException(Msg.get("edit.deleteFilesTitle") + ": " + real);
                }
            } else {
                deleteTree(real.toPath());
            }
        }
        if (parent instanceof AlbumObjectImpl) {
            ((AlbumObjectImpl) parent).removeChild(this);
        }
    }

    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> s = Files.walk(path)) {
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        } catch (AccessDeniedException ex) {
            throw new PermissionDeniedException(ex.getFile() + ": " + ex.getReason());
        }
    }

    // ---- Making objects in a folder

    @Override
    public AlbumObject createFolder(String name) throws IOException {
        return createFolder(-1, name);
    }

    /**
     * Makes a new folder in this one.
     *
     * @param index where among the children, or -1 for the end
     */
    @Override
    public AlbumObject createFolder(int index, String name) throws IOException {
        File dir = new File(realFile(), getUniqueName(name));
        Files.createDirectory(dir.toPath());
        AlbumObject ao = factory.createInstance(dir, this);
        add(index, ao);
        return ao;
    }

    /**
     * Makes a new folder holding the given view.
     */
    @Override
    public AlbumObject createView(View view, int index, String name) throws IOException {
        AlbumObject folder = createFolder(index, name);
        AlbumObjectProperties props = folder.getProperties();
        props.put(AlbumObjectProperties.VIEW, view);
        props.store(false);
        AlbumObject ao = factory.createInstance(folder.getFile(), this);
        add(getChildren().indexOf(folder), ao);
        return ao;
    }

    @Override
    public AlbumObject createPage(int index, String name) throws IOException {
        return createPage(index, name, null);
    }

    /**
     * Makes a new web page in this folder, a copy of the template if one is given, else empty.
     */
    @Override
    public AlbumObject createPage(int index, String name, File template) throws IOException {
        File page = new File(realFile(), getUniqueName(name));
        if (template != null) {
            Files.copy(template.toPath(), page.toPath());
        } else {
            Files.createFile(page.toPath());
        }
        AlbumObject ao = factory.createInstance(page, this);
        add(index, ao);
        return ao;
    }

    // ---- Children

    @Override
    public TreeCollection getDescendants() {
        return new TreeCollection(getChildren(), EnumSet.allOf(IncludeOption.class));
    }

    @Override
    public TreeCollection getDescendants(IncludeOption include, IncludeOption... moreIncludes) {
        return new TreeCollection(getChildren(), EnumSet.of(include, moreIncludes));
    }

    /**
     * Adds files to the end of this folder. A file of another folder is added as a link.
     */
    @Override
    public void add(List<File> objects) throws IOException {
        Set<AlbumObject> set = new LinkedHashSet<>();
        for (File f : objects) {
            set.add(factory.createInstance(f, this));
        }
        add(-1, set);
    }

    /**
     * Puts objects into this folder at the given index (-1 for the end) and saves the folder's
     * list. An object of this folder already there is replaced; an object whose file is not in
     * this folder comes in as a link to its file.
     */
    @Override
    public void add(int index, Set<AlbumObject> objects) throws IOException {
        long now = System.currentTimeMillis();
        List<AlbumObject> added = new ArrayList<>();
        for (AlbumObject ao : objects) {
            AlbumObject child = ao;
            File f = ao.getFile();
            if (!isLinkFile(f) && !Objects.equals(LinkFile.targetOf(f).getParentFile(), realFile())) {
                child = factory.createInstance(new LinkFile(file, getUniqueName(ao.getName()), LinkFile.targetOf(f)), this);
            }
            if (child instanceof AlbumObjectImpl) {
                AlbumObjectImpl impl = (AlbumObjectImpl) child;
                impl.parent = this;
                if (impl.whenAdded == 0) {
                    impl.whenAdded = now;
                }
            }
            added.add(child);
        }
        List<AlbumObject> list = new ArrayList<>(getChildren());
        int i = index < 0 ? list.size() : Math.min(index, list.size());
        for (AlbumObject ao : added) {
            for (int at = 0; at < list.size(); at++) {
                if (list.get(at).getKey().equals(ao.getKey())) {
                    list.remove(at);
                    if (at < i) {
                        i--;
                    }
                    break;
                }
            }
        }
        list.addAll(i, added);
        setChildren(list);
    }

    @Override
    public void add(int index, AlbumObject object) throws IOException {
        add(index, Set.of(object));
    }

    @Override
    public void add(Set<AlbumObject> objects) throws IOException {
        add(-1, objects);
    }

    @Override
    public void add(AlbumObject object) throws IOException {
        add(-1, object);
    }

    @Override
    public void moveTo(AlbumObject target) throws IOException {
        moveTo(target, getName(), -1);
    }

    @Override
    public void moveTo(AlbumObject target, int index) throws IOException {
        moveTo(target, getName(), index);
    }

    @Override
    public void moveTo(AlbumObject target, String name) throws IOException {
        moveTo(target, name, -1);
    }

    /**
     * Moves this object into the target folder under the given name (made unique there) and at
     * the given index (-1 for the end). The file and its side files move along; a link only moves
     * as a link.
     */
    @Override
    public void moveTo(AlbumObject target, String name, int index) throws IOException {
        AlbumObject oldParent = parent;
        String oldName = getName();
        int oldIndex = oldParent != null ? oldParent.getChildren().indexOf(this) : -1;
        if (target.equals(oldParent) && name.equals(oldName)) {
            if (index >= 0 && index != oldIndex) {
                List<AlbumObject> list = new ArrayList<>(target.getChildren());
                list.remove(this);
                list.add(Math.min(index, list.size()), this);
                target.setChildren(list);
            }
            return;
        }
        if (isWithin(target)) {
            throw new IOException("Can't move " + oldName + " into itself");
        }
        String newName = target.containsName(name) ? target.getUniqueName(name) : name;
        File dest;
        if (isLinkFile(file)) {
            dest = new LinkFile(target.getFile(), newName, ((LinkFile) file).getTarget());
        } else {
            File real = realFile();
            dest = new File(LinkFile.targetOf(target.getFile()), newName);
            List<File> from = sidecars(real), to = sidecars(dest);
            Files.move(real.toPath(), dest.toPath());
            for (int i = 0; i < from.size(); i++) {
                if (from.get(i).exists()) {
                    to.get(i).getParentFile().mkdirs();
                    Files.move(from.get(i).toPath(), to.get(i).toPath());
                }
            }
        }
        if (oldParent instanceof AlbumObjectImpl) {
            ((AlbumObjectImpl) oldParent).removeChild(this);
        }
        file = dest;
        parent = target;
        forgetFile();
        target.add(index, this);
        firePropertyChange("moved", oldParent, target);
        undoable("edit.move", () -> moveTo(oldParent, oldName, oldIndex), () -> moveTo(target, newName, index));
    }

    @Override
    public boolean repairLink(File fromFile) throws IOException {
        return false;
    }

    // ---- Ordering of a folder

    private String setting(String key) {
        Object value = getProperties().get(key);
        return value != null ? value.toString() : null;
    }

    private void setSetting(String key, Object value) throws IOException {
        AlbumObjectProperties props = getProperties();
        Object old = props.get(key);
        // An ordering is stored by its name, as its toString() is a translated label
        props.put(key, value instanceof Ordering ? ((Ordering) value).name() : value.toString());
        props.store(false);
        firePropertyChange(key, old, value);
    }

    @Override
    public Ordering getOrdering() {
        String s = setting("ordering");
        return s != null ? Ordering.valueOf(s) : engineOrdering();
    }

    /**
     * The engine's image ordering, for folders without their own.
     */
    private Ordering engineOrdering() {
        if (getEngine().getCustomImageOrdering() != null) {
            return Ordering.custom;
        }
        switch (getEngine().getImageOrdering()) {
            case AlbumBean.ORDER_BY_DATE:
                return Ordering.date;
            case AlbumBean.ORDER_BY_ADDED_DATE:
                return Ordering.addedDate;
            case AlbumBean.ORDER_BY_CAMERA_DATE:
                return Ordering.cameraDate;
            case AlbumBean.ORDER_BY_SIMPLE_NAME:
                return Ordering.simpleName;
            default:
                return Ordering.name;
        }
    }

    @Override
    public void setOrdering(Ordering ordering) throws IOException {
        setSetting("ordering", ordering);
    }

    @Override
    public Ordering getFolderOrdering() {
        String s = setting("folderOrdering");
        return s != null ? Ordering.valueOf(s) : Ordering.name;
    }

    @Override
    public void setFolderOrdering(Ordering ordering) throws IOException {
        setSetting("folderOrdering", ordering);
    }

    @Override
    public boolean isFoldersFirst() {
        String s = setting("foldersFirst");
        return s != null ? !"false".equals(s) : getEngine().isDirectoriesFirst();
    }

    @Override
    public void setFoldersFirst(boolean foldersFirst) throws IOException {
        setSetting("foldersFirst", foldersFirst);
    }

    @Override
    public boolean isReverseOrdering() {
        String s = setting("reverseOrdering");
        return s != null ? "true".equals(s) : getEngine().isReverseOrder();
    }

    @Override
    public void setReverseOrdering(boolean reverseOrdering) throws IOException {
        setSetting("reverseOrdering", reverseOrdering);
    }

    @Override
    public boolean isReverseFolderOrdering() {
        return "true".equals(setting("reverseFolderOrdering"));
    }

    @Override
    public void setReverseFolderOrdering(boolean reverseFolderOrdering) throws IOException {
        setSetting("reverseFolderOrdering", reverseFolderOrdering);
    }

    // ---- Paths

    @Override
    public String getPathFromRoot() {
        return getPathFrom(null);
    }

    /**
     * The path of names from the given folder (or from the root, if the folder is not above this
     * object) down to this object, separated by "/".
     */
    @Override
    public String getPathFrom(AlbumObject folder) {
        if (parent == null || equals(folder)) {
            return "";
        }
        String p = parent.getPathFrom(folder);
        return p.isEmpty() ? getName() : p + "/" + getName();
    }

    /**
     * The path of this object in the album tree: the root folder's own path, and below it the
     * names of the objects.
     */
    @Override
    public Path getPath() {
        return parent == null ? file.toPath() : parent.getPath().resolve(getName());
    }

    @Override
    public AlbumObject getRoot() {
        return parent == null ? this : parent.getRoot();
    }

    @Override
    public AlbumObject getViewRoot() {
        return parent != null ? parent.getViewRoot() : null;
    }

    // ---- Variables of the album making

    @Override
    public Scope getVars() {
        if (vars == null) {
            vars = new Scope().name(getName());
        }
        return vars;
    }

    @Override
    public void setVars(Scope vars) {
        this.vars = vars;
    }

    /**
     * The variables if they have been set, else null.
     */
    public Scope peekVars() {
        return vars;
    }

    /**
     * The variables of this object inside those of the folders above it, up to but not including
     * stopAt.
     */
    @Override
    public Scope getPathVars(AlbumObject stopAt) {
        Scope s = new Scope(parent == null || parent.equals(stopAt) ? (Scope) null : parent.getPathVars(stopAt));
        s.getMap().putAll(getVars().getMap());
        return s;
    }

    // ---- Events

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(property, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // Also the registrations for single properties
        for (PropertyChangeListener l : changeSupport.getPropertyChangeListeners()) {
            if (l == listener) {
                changeSupport.removePropertyChangeListener(listener);
            } else if (l instanceof PropertyChangeListenerProxy && ((PropertyChangeListenerProxy) l).getListener() == listener) {
                changeSupport.removePropertyChangeListener(((PropertyChangeListenerProxy) l).getPropertyName(), listener);
            }
        }
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(name, oldValue, newValue);
    }

    @Override
    public void fireModelChanged() {
        firePropertyChange("modelChanged", null, null);
    }

    @Override
    public void invalidate() {
        AlbumObjectProperties p = properties;
        forgetFile();
        if (p != null) {
            // The same properties are read anew, so that those who listen to them go on hearing
            p.reload();
            properties = p;
            p.addPropertyChangeListener(propertiesListener);
        }
        repIcon = null;
        lastRefreshed = 0;
    }

    /**
     * A step of an undo or a redo.
     */
    interface UndoStep {
        void run() throws Exception;
    }

    /**
     * Hands an edit to the undo notifier of the factory, unless the edit is itself made by an
     * undo or redo.
     */
    void undoable(String nameKey, UndoStep undo, UndoStep redo) {
        if (undoing.get()) {
            return;
        }
        factory.getUndoNotifier().undoableEditHappened(this, new UndoableNamedEdit(Msg.get(nameKey)) {
            @Override
            public void doUndo() throws Exception {
                replay(undo);
            }

            @Override
            public void doRedo() throws Exception {
                replay(redo);
            }
        });
    }

    private static void replay(UndoStep step) throws Exception {
        undoing.set(true);
        try {
            step.run();
        } finally {
            undoing.set(false);
        }
    }

    // ---- Transferable, Comparable

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return transferable().getTransferDataFlavors();
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return transferable().isDataFlavorSupported(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        return transferable().getTransferData(flavor);
    }

    /**
     * The object in the album object flavor, and its file (a link's target) for other programs.
     */
    private FlavorTransferable transferable() {
        return new FlavorTransferable().add(albumObjectFlavor, () -> this)
                .add(DataFlavor.javaFileListFlavor, () -> List.of(LinkFile.targetOf(file)));
    }

    @Override
    public int compareTo(AlbumObject o) {
        return AlbumObjectOrderer.compareNatural(getName(), o.getName());
    }

    /**
     * Objects of the same kind are equal when they stand for the same file.
     */
    @Override
    public boolean equals(Object obj) {
        return obj == this || obj != null && obj.getClass() == getClass() && file.equals(((AlbumObjectImpl) obj).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
