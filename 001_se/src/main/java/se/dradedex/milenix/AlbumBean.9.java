package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.StringValue;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import javax.script.ScriptException;
import net.milenix.OutputFormat;
import net.milenix.metadata.exif.ExtendedGpsDescriptor;
import net.milenix.util.Profiler;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.TargetPage;

/**
 * Rendering engine that names output files, scales and sharpens images, fills template variables
 * from image metadata and writes slide pages. It implements ImageObserver so that it can pass
 * itself to Image.getWidth and getHeight.
 */
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

    // Tag processing
    private final ImageInfoFormatter formatter = new ImageInfoFormatter();

    // Slideshow processing
    Template slideTemplate;
    public AST slideAST;

    // MediaRSS modifications enabled (TRUE by default)
    private boolean mediaRSS = true;

    private boolean widgetInjection = true;

    // Scaling
    private int sharpenPercent = 25;

    // Listeners
    private transient ArrayList albumBeanListeners; // <AlbumBeanListener>
    private PropertyChangeSupport changeSupport;

    // Scaler type used for smooth scaling
    private CustomScaler.Type smoothScalingType = CustomScaler.Type.STANDARD;

    private boolean acceleratedScaling = true;

    private String slideDirectory = "slides";

    // Filters
    private LinkedList<JAFilterNode> filters = new LinkedList<>();
    private String textEncoding;
    private boolean writeUTF8 = true;
    boolean forceJPEGThumbs = false, forceJPEGImages = false;
    OutputFormat outputFormat = OutputFormat.JPEG;
    private DateFormat df = new SafeSimpleDateFormat();
    /**
     * Locale.ENGLISH keeps day and month names fixed whatever the default locale is.
     */
    private DateFormat mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private File slidesDir, resDir;
    private PageNamer pageNamer;
    private ChainedObjects chainedObjects = null;
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    ASTEvaluator evaluator;

    private String doGetTargetName(File file, boolean thumbs) {
        return doGetTargetName(file, thumbs, outputFormat.getExtension());
    }

    /**
     * Rules are checked in order, so the first match wins. With JPEG output, "a.jpeg" stays
     * "a.jpeg" even when forced JPEG is on. "photo.GIF" becomes "photo.png" and "scan.tif" becomes
     * "scan." plus defExt. The original case of the base name is always kept.
     */
    private String doGetTargetName(File file, boolean thumbs, String defExt) {
        if (file.isDirectory())
            return file.getName() + "." + defExt;

        String name = file.getName();

        int dotIndex = name.lastIndexOf('.');
        if (dotIndex == -1)
            return name + "." + defExt;

        String ext = name.substring(dotIndex + 1).toLowerCase();

        // Template sources are renamed to the page extension and never to an image extension.
        if (ext.equals("htt"))
            return name.substring(0, dotIndex) + getPageExtension();

        if (outputFormat == OutputFormat.JPEG && (ext.equals("jpg") || ext.equals("jpeg")))
            return name;

        // && binds tighter than ||, so this reads (thumbs && forceJPEGThumbs) || (!thumbs &&
        // forceJPEGImages).
        if (thumbs && forceJPEGThumbs || !thumbs && forceJPEGImages)
            return name.substring(0, dotIndex + 1) + defExt;

        if (ext.equals("png"))
            return name;

        if (ext.equals("gif"))
            return name.substring(0, dotIndex + 1) + "png";

        return name.substring(0, dotIndex + 1) + defExt;
    }

    /**
     * A null array gives null. Every element must be non-null.
     */
    static File[] toFileArray(AlbumObject[] objects) {
        if (objects == null)
            return null;

        File[] files = new File[objects.length];
        for (int i = 0; i < objects.length; i++)
            files[i] = objects[i].getFile();

        return files;
    }

    private void adjustImageLinks(File outputDir, AlbumObject[] objects) throws IOException {
        // Slide variables are filled only when a slide template is set.
        if (slideTemplate != null) {
            File slidesDir = new File(outputDir, slideDirectory);
            // Without a resource directory, slides fall back to paths one level up.
            String resPath = resDir != null ? IO.relativePath(resDir, slidesDir) : "../gifs";
            String stylePath = resDir != null ? IO.relativePath(resDir, slidesDir) + "/styles.css" : "../styles.css";
            File[] files = toFileArray(objects);
            for (int i = 0; i < objects.length; i++) {
                Scope locals = objects[i].getVars();
                locals.put("resPath", resPath);
                locals.put("stylePath", stylePath);
                addImageLinks(objects[i], outputDir, new File(outputDir, slideDirectory));

                locals.put("files", files);
                locals.put("currentObjects", objects);
                locals.put("imageNum", i + 1);
                locals.put("totalImages", objects.length);
                locals.put("currentPage", encode(pageNamer.getSlideName(objects[i].getFile())));

                locals.put("firstPage", encode(pageNamer.getSlideName(objects[0].getFile())));
                locals.put("lastPage", encode(pageNamer.getSlideName(objects[objects.length - 1].getFile())));
                
                // A neighbour from the chained objects takes precedence. The neighbour within this
                // set is used only when the chain has none in that direction.
                if (getChainedObjects() != null) {
                    AlbumObject prev = chainedObjects.getPrevious(objects[i], false);
                    if (prev != null) {
                        locals.put("previous", prev.getVars());
                        locals.putNotNull("previousPage", chainedObjects.getPreviousPath(objects[i], false));
                    } else if (i > 0) {
                        // No chained neighbour, fall back to the neighbour within this set
                        locals.put("previous", objects[i - 1].getVars());
                        locals.put("previousPage", encode(pageNamer.getSlideName(objects[i - 1].getFile())));
                        
                    }
                    AlbumObject next = chainedObjects.getNext(objects[i], false);
                    if (next != null) {
                        locals.put("next", next.getVars());
                        locals.putNotNull("nextPage", chainedObjects.getNextPath(objects[i], false));
                    } else if (i < objects.length - 1) {
                        // No chained neighbour, fall back to the neighbour within this set
                        locals.put("next", objects[i + 1].getVars());
                        locals.put("nextPage", encode(pageNamer.getSlideName(objects[i + 1].getFile())));
                        
                    }
                    
                } else {
                    if (i > 0) {
                        locals.put("previous", objects[i - 1].getVars());
                        locals.put("previousPage", encode(pageNamer.getSlideName(objects[i - 1].getFile())));
                    }
                    if (i < objects.length - 1) {
                        locals.put("next", objects[i + 1].getVars());
                        locals.put("nextPage", encode(pageNamer.getSlideName(objects[i + 1].getFile())));
                    }
                }
            }
        }
    }

    /**
     * Renders one slide page and writes it in the background.
     */
    void makeSlide(AlbumObject ao, String rootPath) throws IOException, ElementException, ScriptException {
        try (Profiler.Sample sample = Profiler.profile()) {
            TargetPage slidePage = new TargetPage(new File(slidesDir, pageNamer.getSlideName(ao.getFile())));
            Scope locals = ao.getVars().name("Slide");
            // The Fix scope wraps the object's own scope, so per-render values such as currentDate
            // and rootPath sit innermost.
            Scope fix = new Scope(locals).name("Fix");
            fix.put("currentDate", df.format(new Date()));
            fix.put("rootPath", rootPath);
            fix.put("widgetJavaScript", getWidgetInjectionCode("slide", rootPath, false));

            String slideContent;
            // The evaluator is shared, so scope entry, evaluation and exit must not interleave
            // with other threads. Scopes are exited in reverse order of entry.
            synchronized(evaluator) {
                evaluator.enterScope(locals.getOuter());
                evaluator.enterScope(locals);
                evaluator.enterScope(fix);

                slideContent = slideAST.eval(evaluator);
                
                evaluator.exitScope(fix);
                evaluator.exitScope(locals);
                evaluator.exitScope(locals.getOuter());
            }

            // MediaRSS code is injected before widget code, and the widget step sees the
            // already-modified page.
            if (mediaRSS)
                slideContent = injectMediaRssCode(slideContent, true);

            // Widget injection
            if (widgetInjection && skinProperties.isAutoWidgetInjection())
                slideContent = injectWidgetCode(slideContent, "slide", rootPath);

            // textEncoding is used only when UTF-8 output is turned off.
            slidePage.writeChangesBg(slideContent, Charset.forName(writeUTF8 ? "UTF-8" : textEncoding));
        }
    }

    private void addImageInfo(AlbumObject ao, Map<String, Object> variables)
            throws MetadataException {

        Metadata metadata = ao.getMetadata().getMetadata();

        // Safe if metadata is null
        if (metadata == null)
            metadata = new Metadata();

        formatter.setDateFormat(df);
        ExifIFD0Directory exifIDF0Dir = null;

        if (metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
            exifIDF0Dir = (ExifIFD0Directory) metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

            // Make and model are set only as a pair, so templates never see one without the other.
            if (exifIDF0Dir.containsTag(ExifIFD0Directory.TAG_MAKE)
                    && exifIDF0Dir.containsTag(ExifIFD0Directory.TAG_MODEL)) {

                variables.put("cameraMake",
                        exifIDF0Dir.getString(ExifIFD0Directory.TAG_MAKE));
                variables.put("cameraModel",
                        exifIDF0Dir.getString(ExifIFD0Directory.TAG_MODEL));
            }
        }

        if (ao.getCameraDate() != 0) {
            variables.put("originalDate", new FormattedDate(new Date(ao.getCameraDate()), df));
            variables.put("originalDateRSS", mediaRssDf.format(new Date(ao.getCameraDate())));
        }

        if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
            ExifSubIFDDirectory exifDir = (ExifSubIFDDirectory) metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            ExifSubIFDDescriptor desc = new ExifSubIFDDescriptor(exifDir);

            // Digitized date
            variables.put("digitizedDate", formatter.format(exifDir, ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED));

            // Pixel resolution
            if (exifDir.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH))
                variables.put("resolution", formatter.format(exifDir, ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH)
                        + " x " + formatter.format(exifDir, ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT));

            // Flash description
            variables.put("flash", desc.getFlashDescription());

            // Focal length
            variables.put("focalLength", formatter.format(exifDir, ExifSubIFDDirectory.TAG_FOCAL_LENGTH));

            // exifIDF0Dir is still null here when the image has no IFD0 directory.
            String focalLength35mm = formatter.format35mmEq(exifIDF0Dir, exifDir);
            if (focalLength35mm != null)
                variables.put("focalLength35mm", focalLength35mm);

            // Exposure time
            variables.put("exposureTime", formatter.format(exifDir, ExifSubIFDDirectory.TAG_EXPOSURE_TIME));

            // Aperture (F#)
            variables.put("aperture", formatter.format(exifDir, ExifSubIFDDirectory.TAG_FNUMBER));

            // Subject distance
            variables.put("focusDistance",
                    formatter.format(exifDir, ExifSubIFDDirectory.TAG_SUBJECT_DISTANCE));

            // Metering mode
            variables.put("meteringMode", desc.getDescription(ExifSubIFDDirectory.TAG_METERING_MODE));

            // Sensor type
            variables.put("sensorType",
                    formatter.format(exifDir, ExifSubIFDDirectory.TAG_SENSING_METHOD));

            // Compression
            variables.put("compressionLevel",
                    formatter.format(exifDir, 259));

            // Resolution (dpi)
            variables.put("originalWidthDpi",
                    formatter.format(exifDir, ExifSubIFDDirectory.TAG_X_RESOLUTION));
            variables.put("originalHeightDpi",
                    formatter.format(exifDir, ExifSubIFDDirectory.TAG_Y_RESOLUTION));

            // ISO equivalent
            variables.put("isoEquivalent", formatter.format(exifDir, ExifSubIFDDirectory.TAG_ISO_EQUIVALENT));
        }

        // Get GPS data
        Double latitude = null, longitude = null;

        if (metadata.containsDirectoryOfType(GpsDirectory.class)) {
            GpsDirectory dir = (GpsDirectory) metadata.getFirstDirectoryOfType(GpsDirectory.class);
            GeoLocation geoLoc = dir.getGeoLocation();
            if (geoLoc != null) {
                latitude = geoLoc.getLatitude();
                longitude = geoLoc.getLongitude();
            }
            ExtendedGpsDescriptor desc = new ExtendedGpsDescriptor(dir);
            variables.put("gpsAltitude", desc.getGpsAltitudeDescription());
        }

        // Get information from XMP
        XmpManager xmp = ao.getXmpManager();
        if (xmp != null) {
            try {
                // When an XmpManager exists, its coordinates replace the EXIF GPS values, even if
                // it returns null. Values assigned before an XMPException stay in place.
                latitude = xmp.getGpsLatitude();
                longitude = xmp.getGpsLongitude();
                String projectionType = xmp.getXMPMeta()
                        .getPropertyString("http://ns.google.com/photos/1.0/panorama/", "ProjectionType");
                variables.put("projectionType", projectionType);
            } catch (XMPException e) {}
        }

        if (latitude != null) {
            variables.put("gpsLatitude", GeoLocation.decimalToDegreesMinutesSecondsString(latitude));

            // Longitude is published only together with latitude. gpsLocation needs both.
            if (longitude != null) {
                variables.put("gpsLongitude", GeoLocation.decimalToDegreesMinutesSecondsString(longitude));
                variables.put("gpsLocation", XmpManager.toGpsLocation(latitude, longitude));
            }
        }

        // Get IPTC data
        String author = "";
        String photographer = "";
        String objectName = "";
        // Keywords come from the album object and not from the IPTC block.
        String keywords = ao.getKeywords();
        String copyright = "";
        String copyrightURL = "";
        String category = "";
        String headline = "";
        String price = "";

        if (metadata.containsDirectoryOfType(IptcDirectory.class)) {
            IptcDirectory dir = (IptcDirectory) metadata.getFirstDirectoryOfType(IptcDirectory.class);
            author = dir.getString(634, textEncoding);
            photographer = dir.getString(592, textEncoding);
            objectName = dir.getString(IptcDirectory.TAG_OBJECT_NAME, textEncoding);
            headline = dir.getString(IptcDirectory.TAG_HEADLINE, textEncoding);
            copyright = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE, textEncoding);
            category = dir.getString(IptcDirectory.TAG_CATEGORY, textEncoding);
        }

        // Get XMP properties
        if (isReadXmp()) {
            XmpManager xmp1 = ao.getXmpManager();
            if (xmp1 != null) {
                try {
                    author = xmp1.getCreator();
                    copyright = xmp1.getRights();
                    copyrightURL = xmp1.getRightsURL();
                    price = xmp1.getMileNixProperty("Price", "");
                } catch (XMPException e) {}
            }
        }

        // Add variables
        variables.put("author", author);
        // The same author value is published under three names.
        variables.put("writer", author);
        variables.put("creator", author);
        variables.put("photographer", photographer);
        variables.put("objectName", objectName);
        variables.put("headline", headline);
        variables.put("keywords", keywords);
        variables.put("copyright", copyright);
        variables.put("copyrightURL", copyrightURL);
        variables.put("category", category);
        variables.put("price", price);

        // Add all meta objects
        variables.put("meta", getMetaObjectContent(metadata));

        // ...and XMP properties also available as an object
        if (metadata.containsDirectoryOfType(XmpDirectory.class)) {
            XmpDirectory dir = (XmpDirectory) metadata.getFirstDirectoryOfType(XmpDirectory.class);
            variables.put("xmp", new PrintSafeHashMap(dir.getXmpProperties()));
        }
    }

    /**
     * Builds a map from tag names to values for every metadata directory. Exif directories have no
     * key prefix. Other directory names are capitalised and lower-cased, so "GPS" gives keys like
     * "Gps.<tag>". Duplicate keys from later directories overwrite earlier ones.
     */
    Map getMetaObjectContent(Metadata imageInfo) {
        Map meta = new PrintSafeHashMap();
        for (Directory dir : imageInfo.getDirectories()) {
            String prefix = dir.getName() + ".";

            // If EXIF only use tag name
            if (prefix.equalsIgnoreCase("exif.") ||
                prefix.equalsIgnoreCase("Exif SubIFD.") ||
                prefix.equalsIgnoreCase("Exif IFD0."))
                prefix = "";
            else if (prefix.length() >= 2)
                prefix = Character.toUpperCase(prefix.charAt(0)) + prefix.substring(1).toLowerCase();

            for (Tag tag : dir.getTags()) {
                Object rawData = dir.getObject(tag.getTagType());
                if (rawData instanceof StringValue) {
                    StringValue sv = (StringValue) rawData;

                    String val = null;

                    // String values that carry no charset of their own are decoded with the album
                    // text encoding.
                    if (sv.getCharset() != null)
                        val = sv.toString();
                    else
                        val = sv.toString(Charset.forName(getTextEncoding()));

                    meta.put(prefix + tag.getTagName(), val);
                } else
                    meta.put(prefix + tag.getTagName(), tag.getDescription());
            }
        }

        // XMP data
        if (imageInfo.containsDirectoryOfType(XmpDirectory.class)) {
            XmpDirectory dir = (XmpDirectory) imageInfo.getFirstDirectoryOfType(XmpDirectory.class);
            // XMP properties are added under "xmp." keys, next to the directory-based entries.
            for (Map.Entry<String, String> e : dir.getXmpProperties().entrySet())
                meta.put("xmp." + e.getKey(), e.getValue());
        }

        return meta;
    }

    // Checks whether a String exists (not null and not blank)
    private static boolean exists(String s) {
        // Whitespace-only strings count as not existing.
        return s != null && s.trim().length() > 0;
    }

    /**
     * The image must already be loaded. Otherwise the observer sizes are -1 and the BufferedImage
     * constructor throws.
     */
    BufferedImage createBufferedImage(Image img) {
        // Determine the output image size
        int iw = img.getWidth(this);
        int ih = img.getHeight(this);
        return createBufferedImage(img, iw, ih);
    }

    private BufferedImage createBufferedImage(Image img, int iw, int ih) {
        int type = BufferedImage.TYPE_INT_BGR;

        // IF image is already a BufferedImage use type, otherwise use default type
        if (img instanceof BufferedImage)
            type = ((BufferedImage) img).getType();

        // Create bufferedImage for scaling
        BufferedImage bi = new BufferedImage(iw, ih, type);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        // The source image is flushed once it has been drawn into the new buffer.
        img.flush();
        return bi;
    }

    BufferedImage scaleToFit(Image image, Dimension boundingBox, String method) {
        return scaleToFit(image, boundingBox, method, sharpenPercent / 100f);
    }

    BufferedImage scaleToFit(Image image, Dimension boundingBox, String method, float sharpenAmount) {
        int width = image.getWidth(this);
        int height = image.getHeight(this);

        // No scaling necessary
        if (width <= boundingBox.width && height <= boundingBox.height)
            return (image instanceof BufferedImage) ? (BufferedImage) image : createBufferedImage(image);

        Dimension dim = GraphicsUtilities.fitWithinBounds(width, height, boundingBox);

        ImageScaler scaler = ImageScaler.getScaler(method, acceleratedScaling, smoothScalingType);
        BufferedImage bufImage = scaler.scale(image, dim.width, dim.height);

        // The source is flushed after scaling, so callers should treat the passed image as
        // consumed.
        image.flush(); // Free image resources

        // Do the sharpen op if any (don't sharpen at all with ScaleFast)
        if (sharpenAmount >= 0.05 && !"ScaleFast".equals(method)) {
            BufferedImageOp sharpenOp = getSharpenOperation((int) (sharpenAmount * 100f));
            bufImage = sharpenOp.filter(bufImage, null);
        }

        return bufImage;
    }

    public static Dimension getScaledDim(Dimension dim, double scale) {
        // A scale of exactly 1 returns the same Dimension instance, not a copy.
        if (scale == 1)
            return dim;
        // Values are truncated, not rounded. For example, 0.5 times 1001 gives 500.
        return new Dimension((int) (scale * dim.width), (int) (scale * dim.height));
    }

    // Blends a sharpen kernel with the identity kernel according to the given percentage
    private static BufferedImageOp getSharpenOperation(int percent) {

        // The weights sum to 1 (7/3 - 4/12 - 4/4), so the blended kernel also sums to 1 for any w
        // and overall brightness is kept.
        float[] sharpenKernel
                = {-1f / 12f, -1f / 4f, -1f / 12f,
                        -1f / 4f, 7f / 3f, -1f / 4f,
                        -1f / 12f, -1f / 4f, -1f / 12f};

        float[] originalKernel
                = {0, 0, 0,
                        0, 1, 0,
                        0, 0, 0};

        float[] resultingKernel = new float[9];

        // Dividing by 120 means even 100 percent gives only w = 0.833 of the full sharpen kernel.
        // At the default 25 percent, w is about 0.208, the center weight is about 1.278, the edge
        // weights about -0.052 and the corner weights about -0.017.
        float w = (float) (percent / 120.0);

        for (int i = 0; i < resultingKernel.length; i++)
            resultingKernel[i] = w * sharpenKernel[i] + (1 - w) * originalKernel[i];

        // With EDGE_NO_OP the one-pixel border is copied unsharpened.
        BufferedImageOp op = new ConvolveOp(new Kernel(3, 3, resultingKernel),
                ConvolveOp.EDGE_NO_OP, null);

        return op;
    }

    private void myAssert(boolean test, String msg) throws IllegalArgumentException {
        if (!test)
            throw new IllegalArgumentException(msg);
    }

    /**
     * Accepts "800x600" or "800 600", case-insensitive, with both sides at least 50. A single
     * "640" gives 640x640. A valid width with a bad or too-small height also falls back to a
     * square, so "800x20" gives 800x800. A null argument throws NullPointerException from
     * toLowerCase.
     */
    static Dimension parseSize(String sizeString) throws IllegalArgumentException {
        String size = sizeString.toLowerCase();
        StringTokenizer tokens = new StringTokenizer(size, "x ");
        int w = 0;

        try {
            w = Integer.parseInt(tokens.nextToken());
            int h = Integer.parseInt(tokens.nextToken());
            if (w < 50 || h < 50)
                throw new Exception();
            return new Dimension(w, h);
        } catch (Exception ex) {
        }

        if (w >= 50)
            return new Dimension(w, w);

        throw new IllegalArgumentException(Msg.get("engine.invalidSizeError", sizeString));
    }

    // Encodes a String so that it can be used as a URL
    private String encode(String s) {
        return IO.urlEncode(s);
    }

    static boolean isSupportedImage(File file) {
        return FileFilters.isFileSupported(file);
    }

    // Listener handling
    @Override
    public synchronized void removeAlbumBeanListener(AlbumBeanListener listener) {
        if (albumBeanListeners != null && albumBeanListeners.contains(listener)) {
            // Copy-on-write: the existing list is never mutated, so any reference taken earlier
            // keeps its old contents. The list is copied only when the listener is actually
            // present.
            ArrayList list = (ArrayList) albumBeanListeners.clone();
            list.remove(listener);
            albumBeanListeners = list;
        }
    }

    public synchronized void removeAllAlbumBeanListeners() {
        albumBeanListeners = null;
    }

    @Override
    public synchronized void addAlbumBeanListener(AlbumBeanListener listener) {
        // A listener that is already registered is ignored, so no duplicates are added.
        ArrayList list = (albumBeanListeners == null ? new ArrayList(2) : (ArrayList) albumBeanListeners.clone());
        if (!list.contains(listener)) {
            list.add(listener);
            albumBeanListeners = list;
        }
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null)
            return;
        // Support is created lazily. Until a listener has been added, firePropertyChange does
        // nothing.
        if (changeSupport == null)
            changeSupport = new PropertyChangeSupport(this);
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null)
            return;
        changeSupport.removePropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        if (listener == null)
            return;
        if (changeSupport == null)
            changeSupport = new PropertyChangeSupport(this);
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (changeSupport == null)
            return;
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public void addFilter(JAFilter filter) {
        // Filters added without a stage go to stage 2.
        addFilter(filter, 2);
    }

    /**
     * Returns a snapshot of the filters for one stage in insertion order. Later changes to the
     * filter list do not affect it.
     */
    public Iterator<JAFilter> filterIterator(int stage) {
        Iterator all = filters.iterator();
        LinkedList<JAFilter> matching = new LinkedList<>();
        while (all.hasNext()) {
            JAFilterNode node = (JAFilterNode) all.next();
            if (node.getStage() == stage)
                matching.addLast(node.getFilter());
        }
        return matching.iterator();
    }

    public boolean addFilter(JAFilter filter, int stage) {
        // Duplicates are allowed, and this always returns true.
        filters.addLast(new JAFilterNode(filter, stage));
        return true;
    }

    public boolean removeFilter(JAFilter filter, int stage) {
        // Removes only the first node equal to a fresh node with this filter and stage, relying on
        // JAFilterNode equality.
        return filters.remove(new JAFilterNode(filter, stage));
    }

}
