package se.dradedex.milenix;
import bsh.engine.BshScriptEngine;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;
import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.StringValue;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Descriptor;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javafx.util.Pair;
import javax.imageio.ImageReadParam;
import javax.imageio.metadata.IIOMetadata;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import marcoschmidt.ImageInfo;
import net.milenix.ObjectException;
import net.milenix.OutputFormat;
import net.milenix.Variant;
import net.milenix.avif.AVIFMetadata;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.filters.ColorProfileFilter;
import net.milenix.imaging.Imaging2;
import net.milenix.jlibraw.RAWImageReadParam;
import net.milenix.metadata.exif.ExtendedExifDescriptor;
import net.milenix.metadata.exif.ExtendedGpsDescriptor;
import net.milenix.util.Parameters;
import net.milenix.util.Profiler;
import net.milenix.util.Work;
import net.milenix.util.WorkerPool;
import net.milenix.views.View;
import net.milenix.views.ViewSupport;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.io.FileTreeCollection;
import se.dradedex.milenix.io.VirtualFile;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.milenix.structure.LimitTransformer;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.milenix.structure.Transformer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Orientation;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Replacer;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.ScriptExceptions;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.TargetPage;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.CallOrder;
import se.dradedex.util.annotations.Unbound;

/**
 * Holds the album settings and fills the variable maps that page templates read, both album-wide
 * globals and per-object paths.
 *
 * Responsible for rendering the album. Holds properties specific for this
 * album.
 *
 * The fields under "Variables that represent state" are overwritten for every folder and index
 * page. One instance can therefore render only one page at a time.
 *
 * Rendering engine that names output files, scales and sharpens images, fills template variables
 * from image metadata and writes slide pages. It implements ImageObserver so that it can pass
 * itself to Image.getWidth and getHeight.
 *
 * Contains the data and the type of algorithm that is needed to generate one HTML page.
 *
 * In fact, this bean also hosts most of the current global state and also provides many of the
 * functions that drive the html output.
 */
@SuppressWarnings("unchecked")
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    public boolean compile = true;
    
    /**
     * Groups numbered processing stages by the kind of image they produce. Each stage number
     * appears in exactly one category.
     */
    static private enum ImageCategory {
        ALL(1, 2),
        CLOSEUP(3),
        THUMBNAIL(4, 5),
        FOLDER_THUMB(6, 7);

        private final Set<Integer> stages = new HashSet<>();

        ImageCategory(int... stages) {
            for (int stage : stages) {
                this.stages.add(stage);
            }
        }

        public Set<Integer> getStages() {
            return stages;
        }
    }
    
    
    /**
     * Parses each template file or section once and reuses the AST. Entries live until clear(),
     * even if the template file changes on disk.
     */
    public class ASTCache {
        public void clear() {
            // Drops all cached ASTs; the next get() parses again.
            cache = new HashMap<>();
        }
        private Map<Object, AST> cache = new HashMap<>();
        public AST get(File f) throws IOException, ElementException {
            AST ast = cache.get(f);
            if(ast == null) {
                // The key is the file as passed, but the template is read from its resolved link
                // target. A link and its target are therefore cached as separate entries.
                ast = new AST(AlbumBean.this, new Template(LinkFile.getResolvedTarget(f, AlbumBean.this)).toSection(AlbumBean.this.globalVariables));
                cache.put(f, ast);
            }
            return ast;
        }
        public AST get(Section sec) throws ElementException {
            AST ast = cache.get(sec);
            if(ast == null) {
                ast = new AST(AlbumBean.this, new Template(sec).toSection(AlbumBean.this.globalVariables));
                cache.put(sec, ast);
            }
            return ast;
        }
    }
    
    public static final String PRODUCT_DISPLAY_VERSION = "39";
    public static final String PRODUCT_INTERNAL_VERSION = "39";
    public static final String HEADLESS_SETTINGS_NAME = "headless-settings.jap";
    public static final String ORDER_BY_DATE = "OrderByDate";
    public static final String ORDER_BY_ADDED_DATE = "OrderByAddedDate";
    public static final String ORDER_BY_CAMERA_DATE = "OrderByCameraDate";
    public static final String ORDER_BY_NAME = "OrderByName";
    public static final String ORDER_BY_SIMPLE_NAME = "OrderBySimpleName";
    public static final String LINK_ORIGINALS = "LinkOriginals";
    public static final String LINK_ORIGINALS_VIA_SCALED = "LinkOriginalsViaScaled";
    public static final String LINK_SCALED = "LinkScaled";
    public static final String SCALE_SMOOTH = "ScaleSmooth";
    public static final String SCALE_MEDIUM = "ScaleMedium";
    public static final String SCALE_FAST = "ScaleFast";
    static final String GIFS_DIR = "gifs";
    private static final String STYLES_FILE = "styles.css";
    private boolean smartMake;
    private final static String DEFAULT_INDEX_PAGE_NAME = "index";
    public final static int MAX_ROWS = 999;
    
    /**
     * Returns the first file, in supported-extension order, that exists in dir, and warns about
     * and ignores any later match. If none exists, returns the path with the first supported
     * extension, so callers still get a file to test. If no extensions are supported, returns
     * null.
     */
    static File resolveScriptFile(File dir, String baseName) {
        boolean found = false;
        File file = null;
        for (String ext : ScriptLanguage.getSupportedExtensions()) {
            File f = new File(dir, baseName + "." + ext);
            if (file == null) {
                file = f;
            }
            if (f.exists()) {
                if (found) {
                    System.err.println("Multiple " + baseName + " files found in skin. Ignoring " + f.getName());
                } else {
                    file = f;
                    found = true;
                }
            }
        }
        return file;
    }
    
    private static File[] resolveScriptFiles(File dir) {
        File[] files = dir.listFiles((d, name) -> {
            String ext = IO.extensionOf(name);
            for (ScriptLanguage sl : ScriptLanguage.values()) {
                if (ext.equals(sl.getExtension())) {
                    return true;
                }
            }
            return false;
        });
        // listFiles returns null when dir is not a directory or cannot be read. That case becomes
        // an empty array, so callers can always iterate.
        return files != null ? files : new File[0];
    }
    
    private ScriptLanguage resolveScriptLanguage(File scriptFile) {
        // An existing script file's extension decides the language. Otherwise the skin's
        // "scriptLanguage" property decides, then BeanShell.
        if (scriptFile.exists()) {
            String ext = IO.extensionOf(scriptFile);
            for (ScriptLanguage sl : ScriptLanguage.values()) {
                if (sl.getExtension().equals(ext)) {
                    return sl;
                }
            }
        }
        if (skinProperties != null) {
            // Enum.valueOf throws IllegalArgumentException if the property value matches no
            // constant name.
            return ScriptLanguage.valueOf(skinProperties.getProperty("scriptLanguage", ScriptLanguage.BEANSHELL.getLookupName()).toUpperCase(Locale.ROOT));
        }
        return ScriptLanguage.BEANSHELL;
    }

    /**
     * Copies the tree recursively, applying the filter at every level. Each destination directory
     * is created before anything is copied into it.
     */
    private void copyAlbumFolder(File srcDir, File destDir, AlbumFileFilter filter) throws IOException {
        IO.createDirectories(destDir.toPath());
        FileCollection fc = new FileCollection(this, srcDir);
        for (File f : fc.listFiles(filter)) {
            File dst = new File(destDir, f.getName());
            if (f.isDirectory()) {
                copyAlbumFolder(f, dst, filter);
                continue;
            }
            IO.copyFile(f, dst);
        }
    }

    private Object getSlideModel() {
        // The class named by the skin property "slideModel", by default SlideModel, needs an
        // accessible no-argument constructor.
        String modelClassName = getSkinProperties().getProperty("slideModel", "SlideModel");
        try {
            Class modelClass = smartLoadClass(modelClassName);
            return modelClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            // No slide model class available for this skin
        } catch (ReflectiveOperationException ex) {
            Logger.getLogger(AlbumBean.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /** Returns the path element that follows a "skins" element, or null. */
    private static String getSkinFrom(String path) {
        // Scans from the end, so the "skins" element closest to the file wins. The last element,
        // the file name, is never returned. Example: "/a/skins/Plain/templates/page.htt" gives
        // "Plain", while "a/skins/page.htt" gives null.
        String[] parts = path.split("/|\\\\");
        for (int i = parts.length - 2; i > 0; i--) {
            if ("skins".equals(parts[i - 1])) {
                return parts[i];
            }
        }
        return null;
    }

    private static String getNameFrom(String path) {
        // String.split drops trailing empty strings, so "a/b/" gives "b".
        String[] parts = path.split("/|\\\\");
        return parts[parts.length - 1];
    }

    /**
     * Replaces a page with a newer version of its original template, unless
     * the page has been modified by the user.
     */
    private void assertPageUpdated(AlbumObject ao) throws IOException {
        // Linked pages are never rewritten.
        if (ao.getFile() instanceof LinkFile) {
            return;
        }
        AlbumObjectProperties props = ao.getProperties();
        if (props.containsKey("originalPath")) {
            String originalPath = (String) props.get("originalPath");
            File originalFile = new File(originalPath);
            String pageSkin = getSkinFrom(originalPath);
            // A page added from any skin is matched against the template of the same name in the
            // current skin's templates folder, not against the recorded path.
            if (pageSkin != null) {
                originalFile = new File(skinDir, "templates/" + getNameFrom(originalPath));
            }
            // Only acts when the template's hash differs from the hash recorded when the page was
            // added. Pages made from empty-page.htt are never refreshed.
            if (originalFile.exists() && !originalFile.getName().equals("empty-page.htt")
                    && !DigestUtil.md5(originalFile).equals(props.get("originalHash"))) {
                String currentFileHash = DigestUtil.md5(ao.getFile());
                // With no recorded "originalHash", the default makes the page hash compare with
                // itself. The page then counts as unmodified and is replaced. The test at the
                // previous step also passes in that case, because no template hash equals null.
                if (currentFileHash.equals(props.get("originalHash", currentFileHash))) {
                    // The user's current page is kept under a unique ".bak" name before the
                    // template is copied over it.
                    ao.getFile().renameTo(IO.ensureUnique(ao.getFile().getParentFile(), ao.getFile().getName() + ".bak"));
                    IO.copyFile(originalFile, ao.getFile());
                    // Records the new template path and hash, so later runs leave the page alone
                    // until the template changes again.
                    props.put("originalPath", originalFile.getAbsolutePath());
                    props.put("originalHash", DigestUtil.md5(originalFile));
                    props.save();
                    System.out.println("Updated page " + ao.getName() + " from " + originalFile);
                } else {
                    System.err.println("Warning. New version of page " + ao.getName()
                            + " exists but can't be updated (user modified). Consider removing and re-adding page");
                }
            }
        }
    }

    /**
     * Static, so one map is shared by every AlbumBean in the JVM.
     */
    protected static final Map application = new PrintSafeHashMap();
    public HashMap evalStats = new HashMap<>();
    private final ImageInfoFormatter formatter = new ImageInfoFormatter();
    private final Config cfg = Config.getConfig();
    Object using;
    private Map album;
    Scope globalVariables;
    Map<File, Scope> fileVariables;
    Template indexTemplate;
    Template slideTemplate;
    public AST indexAST;
    public AST slideAST;
    private ASTCache astCache = new ASTCache();
    private boolean mediaRSS = true;
    private boolean generateJSON = false;
    private String notes = "";
    private boolean notifyNotes = true;
    private boolean widgetInjection = true;
    private boolean excludeBacklinks = false;
    private String userName = "";
    static final String mediaRSSPath = "album.rss";

    /** The total number of processed files. */
    private AtomicInteger processedFiles = new AtomicInteger(0);

    /** The total number of files to process. */
    private int totalFiles;

    /** The destination directory for this album project. */
    private String directory = "";

    /** The thumbnail size. */
    private String thumbSize = "124x124";

    /** The folder thumbnail size. */
    private String folderThumbSize = "";

    /** The image size. */
    private String imageSize = "640x480";

    /** Process folder thumbnails */
    private boolean processFolderThumbs = false;

    private List<Variant> imageVariants = new ArrayList<>();

    private List<Variant> thumbVariants = new ArrayList<>();

    private java.awt.Color imageBackgroundColor = Color.white;
    /**
     * Must agree with the default thumbSize "124x124".
     */
    Dimension thumbDim = new Dimension(124, 124);
    Dimension folderThumbDim = null;
    /**
     * Must agree with the default imageSize "640x480".
     */
    Dimension imageDim = new Dimension(640, 480);
    private Dimension themeImageDim = null;

    /** The number of cols in the index pages. */
    private int cols = 6;

    /** The number of rows in the index pages. */
    private int rows = 4;

    /** The limit of the number of pictures in a gallery. */
    private int limit = 0;

    /** The quality of JPEG images */
    private int qualityPercent = 85;

    /** The quality of WEBP images */
    private int qualityPercentWebP = 80;

    /** The quality of AVIF images */
    private int qualityPercentAVIF = 60;

    /** Speed for AVIF encoding */
    private int speedAVIF = 6;

    /** The upscaling factor of created images */
    private int imageScale = 1;

    /** The upscaling factor of created thumbnails */
    private int thumbScale = 1;

    /** JPEG quality setting for thumbnails */
    private boolean highThumbnailCompressionQuality = false;

    private int sharpenPercent = 25;
    private boolean progressiveMode = false;
    private boolean disableColorSubsampling = false;

    private boolean classicReaders = false;

    /**
     * If true, the thumbnail will be used for folder thumbnails as well, if
     * false, a folderthumb.jpg will be expected to be included in the folder.
     */
    private boolean useThumbForFolderIcon = true;

    /** The number of concurrent threads to use in make. */
    private int cpuCores = calculateDefaultThreads();

    private boolean slides = true;
    private boolean makeThumbs = true;
    private boolean makeImages = true;
    private boolean includeOriginals;
    private boolean useInternalLinking = true;
    private boolean includeHiddenObjectsInViews = false;
    private ThemeImageProcessor themeImageProcessor = null;
    private int albumWidth = 560;

    /** Height of album window in pixels. */
    private int albumHeight = 420;

    private Set<String> contributors = new HashSet<>();
    private RAWImageReadParam rawParam = new RAWImageReadParam();
    private Runnable onMakeStarted;
    private AlbumProject currentProject;

    @Unbound
    int getProcessedFiles() {
        return processedFiles.get();
    }

    @Unbound
    int getTotalFiles() {
        return totalFiles;
    }
    private final Stopwatch stopwatch = new Stopwatch();
    private boolean imagesProcessed = false;
    private MileNixContext context;
    private transient ArrayList albumBeanListeners;
    private PropertyChangeSupport changeSupport;

    @Unbound
    public Stopwatch getStopwatch() {
        return stopwatch;
    }

    public void setOnMakeStarted(Runnable onMakeStarted) {
        this.onMakeStarted = onMakeStarted;
    }

    /**
     * Uses the available processors, capped at 8. A 16-core machine gets 8 threads, a 4-core
     * machine 4.
     */
    private int calculateDefaultThreads() {
        int nThreads = Runtime.getRuntime().availableProcessors();
        if (nThreads > 8) {
            nThreads = 8;
        }
        return nThreads;
    }

    public int getAlbumHeight() {
        return albumHeight;
    }

    public void setAlbumHeight(int albumHeight) {
        this.albumHeight = albumHeight;
    }

    public int getAlbumWidth() {
        return albumWidth;
    }

    public void setAlbumWidth(int albumWidth) {
        this.albumWidth = albumWidth;
    }

    public boolean isMakeThumbs() {
        return makeThumbs;
    }

    public void setMakeThumbs(boolean makeThumbs) {
        this.makeThumbs = makeThumbs;
    }

    public boolean isMakeImages() {
        return makeImages;
    }

    public void setMakeImages(boolean makeImages) {
        this.makeImages = makeImages;
    }

    public boolean isIncludeOriginals() {
        return includeOriginals;
    }

    public void setIncludeOriginals(boolean includeOriginals) {
        this.includeOriginals = includeOriginals;
    }

    public boolean isUseInternalLinking() {
        return useInternalLinking;
    }

    public void setUseInternalLinking(boolean useInternalLinking) {
        this.useInternalLinking = useInternalLinking;
    }

    public boolean isIncludeHiddenObjectsInViews() {
        return includeHiddenObjectsInViews;
    }

    public void setIncludeHiddenObjectsInViews(boolean includeHiddenObjectsInViews) {
        this.includeHiddenObjectsInViews = includeHiddenObjectsInViews;
    }

    public ThemeImageProcessor getThemeImageProcessor() {
        return themeImageProcessor;
    }

    public void setThemeImageProcessor(ThemeImageProcessor themeImageProcessor) {
        this.themeImageProcessor = themeImageProcessor;
        // Gives the processor a back reference to this engine. Passing null just clears the field.
        if(themeImageProcessor != null) {
            themeImageProcessor.setEngine(this);
        }
    }

    private String dateFormat = "";

    /** The method used for scaling pictures. */
    private String scalingMethod = SCALE_SMOOTH;

    private CustomScaler.Type smoothScalingType = CustomScaler.Type.STANDARD;

    /** Should GPU accelerated scaling be used (when available?) */
    private boolean acceleratedScaling = true;

    /**
     * Indicates if subdirectories should be included in the set of pictures to
     * make.
     */
    private boolean subdirs = true;

    /**
     * Indicates if new pictures should be annexed to old indexes or not (not if
     * directories have reordered).
     */
    private boolean appendImages = false;

    private boolean forceImage = false;
    private boolean forceVideo = false;

    private boolean updatedDirsOnly = false;

    private boolean excludeByDefault = false;

    private boolean keepMetaData = false;
    private boolean keepXmpData = true;

    /** The page which is the entrance page to userpicture related content */
    private String homepageAddress = "";
    /** The label for homepage back links. */
    private String homepageLinkText = "";

    /** Name of home page */
    private String indexPageName = DEFAULT_INDEX_PAGE_NAME;
    /** Name of frameset file */
    private String framesetPageName;

    private String imageOrdering = ORDER_BY_DATE;

    private Comparator customImageOrdering;

    /** True if meta data should be displayed in the slides. */
    private boolean metaData = true;

    /** The path for the album to be generated. */
    private String outputDirectory = "album";

    /** The ftp address of the picture root directory. */
    private String albumAddress = "";

    private boolean copyOriginals = true;

    /** The current skin. */
    private String skin = "Plain";
    private String lastSkin = "";

    /** The current style and color. */
    private String style = "Dark.css";

    private String resourceDirectory = "res";

    /** The folder to put the thumbnails in. */
    private String thumbDirectory = "thumbs";

    /** The folder to put the slides in. */
    private String closeupDirectory = "slides";

    /** The folder to put the slides in. */
    private String slideDirectory = "slides";

    /** The prefix for thumbnail files. */
    private String thumbnailPrefix = "";

    /** The prefix for slide files. */
    private String closeupPrefix = "";

    /** The extension for album pages (it is misnomer, it is really suffix). */
    private String pageExtension = ".html";

    /** Indicates if directories should be part of the flattened image list. */
    private boolean includeDirectories = true;

    /** The overridden values of builtin variables. */
    private Map userVariables = new PrintSafeHashMap();

    /** The values of skin variables set in the skin UI. */
    private Map skinVariables = new PrintSafeHashMap();

    private VideoProcessor videoProcessor;

    private boolean useCustomVideoSettings = false;
    
    /** True if a frameset page should be generated. */
    private boolean frames;
    
    private String accountProfileName = "";
    private String remoteDirectory = "VALUE_UNSET";
    
    private boolean reverseOrder;

    /** The filter tree. */
    private LinkedList<JAFilterNode> filters = new LinkedList<>();

    /** The encoding to use when reading/writing config files. */
    private String textEncoding;

    private boolean writeUTF8 = true;
    private boolean removeDiacritics = false;

    boolean _useScaledImagesAsOriginals = false;

    private boolean directoriesFirst = true;

    /** The regular expression for filenames to skip. */
    private String ignorePattern = "\\..*";

    /** The regular expression for filenames to require. */
    private String includePattern = "";

    boolean readXmp = true;
    boolean readMileNixMetaData = true;
    
    boolean jpegComment = false;

    boolean iptcCaption = true;

    boolean exifUserComment = false;

    TitleSource titleSource = TitleSource.IPTCObjectName;

    boolean highQualityThumbs = true;
    boolean forceJPEGThumbs = false;
    boolean forceJPEGImages = false;

    OutputFormat outputFormat = OutputFormat.JPEG;

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    boolean forceProcessing = false;

    private boolean superimposeFilmIcon = true;

    boolean exifImageDescription = false;

    /** For formatting dates */
    private DateFormat df = new SafeSimpleDateFormat();

    /**
     * The fixed English locale keeps day and month names in this pattern in English whatever the
     * default locale is.
     */
    private DateFormat mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.ENGLISH);

    /** Where the skins are found. */
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File slidesDir;
    private File thumbsDir;
    private File resDir;
    public File srcResDir;
    private File rootImageDir;
    private AlbumObjectFactory factory;
    transient AlbumObject root;
    File rootOutputDir;
    private PageNamer pageNamer;
    private FileNamer fileNamer;
    private boolean visibleOnProfilePage = true;

    private String webPassword = "";
    private LicenseManager licenseManager;
    private DirectoryChaining directoryChaining = DirectoryChaining.NO_CHAINING;
    private ChainedObjects chainedObjects = null;

    public enum CreditText {
        credit1, credit2, credit3, credit4, credit5, credit6, credit7, credit8, credit9, credit10, credit11, credit12;

        @Override
        public String toString() {
            return Msg.get("ui." + name());
        }
    }

    private enum MakeMode {
        smart,
        all,
        changes
    };
    
    /**
     * skinProperties reads skinDir during field initialisation, so it must stay declared after
     * skinDir. skinDir in turn needs cfg and skin to be initialised before it.
     */
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    private Object slideModel;
    private String creator = "";
    private String rights = "";
    private String rightsURL = "";
    private boolean overrideExistingCopyright = false;

    private JSONMaker jsonMaker;
    private boolean forceVideoProcessing = false;

    public JSONMaker getJSONMaker() {
        // A data-config.json in the skin takes precedence over generateJSON. With neither, this
        // returns null and checks again on the next call.
        if (jsonMaker == null) {
            File dataConfigFile = new File(skinDir, "data-config.json");
            if(dataConfigFile.exists()) {
                try {
                    jsonMaker = new JSONMaker(this, dataConfigFile);
                } catch (IOException ex) {
                    // A config file that exists but cannot be read fails the call with an
                    // unchecked exception instead of returning null.
                    throw new RuntimeException(ex);
                }
            }
            else if (generateJSON) {
                jsonMaker = new JSONMaker(this);
            }
        }
        return jsonMaker;
    }
    ExecutorService threadPool = null;
    /**
     * Shared worker pool. The thread count can be overridden via the system
     * property {@code ioThreads}.
     */
    private static final WorkerPool bigPool = new WorkerPool(Integer.parseInt(System.getProperty("ioThreads", "24")));
    private CreditText creditText;
    int currentRows;
    int indexNum;

    int imagesPerIndex;

    int indexImageCount;
    
    Scope indexVariables;

    private Interpreter interpreter;
    ScriptEnginePool scriptEnginePool;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getRights() {
        return rights;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }

    public String getRightsURL() {
        return rightsURL;
    }

    public void setRightsURL(String rightsURL) {
        this.rightsURL = rightsURL;
    }

    public boolean isOverrideExistingCopyright() {
        return overrideExistingCopyright;
    }

    public void setOverrideExistingCopyright(boolean overrideExistingCopyright) {
        this.overrideExistingCopyright = overrideExistingCopyright;
    }
    
    public LicenseManager getLicenseManager() {
        // Taken from the context singleton on first use, unless set earlier through
        // setLicenseManager.
        if(licenseManager == null) {
            licenseManager = MileNixContext.getInstance().getLicenseManager();
        }
        return licenseManager;
    }

    void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public PageNamer getPageNamer() {
        return pageNamer;
    }

    public void setPageNamer(PageNamer pageNamer) {
        this.pageNamer = pageNamer;
    }

    public FileNamer getFileNamer() {
        return fileNamer;
    }

    public void setFileNamer(FileNamer fileNamer) {
        this.fileNamer = fileNamer;
    }
    
    private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;
    ASTEvaluator evaluator;
    private URLClassLoader classLoader;

    private boolean createHardLinks;

	private Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache =
			new HashMap<>();
  private long lastMadeDate;
  AlbumObject[] currentObjects;
  AlbumObject[] reallyAllObjects;
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    private String videoSettingsHash;
    private String lastVideoSettingsHash;
    private String folderThumbSettingsHash;

	private static final Set<String> ignoredVars = new HashSet<>();
	
	static {
		ignoredVars.add("explorer");
		ignoredVars.add("licenseManager");
		ignoredVars.add("engine");
		ignoredVars.add("window");
		ignoredVars.add("context");
		ignoredVars.add("licenseManager");
	}

    public static String getDisplayVersion() {
        return PRODUCT_DISPLAY_VERSION;
    }
    
    private static int getMajorVersion() {
        String ver = PRODUCT_DISPLAY_VERSION;
        // "39" gives 39, and "39.1" would give 39. Text before the first dot that is not a number
        // throws NumberFormatException.
        int dotIndex = ver.indexOf('.');
        return Integer.parseInt(dotIndex != -1 ? ver.substring(0, dotIndex) : ver);
    }

    public static String getInternalVersion() {
        return PRODUCT_INTERNAL_VERSION;
    }
    
    public AlbumBean() {
        this(MileNixContext.getInstance());
    }

    public AlbumBean(MileNixContext context) {
        this.context = context;

        // Only the first bean created for a context registers itself as the engine and installs
        // the object factory. Later beans leave both in place.
        if (context.getAlbumObjectfactory() == null) {
            context.setEngine(this);
            AlbumObjectFactory factory = new AlbumObjectFactory(this);
            context.setAlbumObjectfactory(factory);
        }

        // The text encoding used to read config files.
        textEncoding = System.getProperty("milenix.file.encoding");
        // The milenix.file.encoding system property must be set, since its value is dereferenced
        // here. MacRoman and Cp1252 are read as ISO-8859-1.
        if (textEncoding.equals("MacRoman") || textEncoding.equals("Cp1252")) {
            // Mapping for close 8 bit legacy encoding with more modern systems
            setTextEncoding("ISO-8859-1");
        }
        
        setDirectory(directory);

        initInterpreter();

        // Headless runs apply system/headless-settings.jap over the defaults when that file
        // exists. Any read error aborts construction.
        if (context.getFrame() == null) { //headless (command-line) use
            File systemDir = new File(Config.getConfig().progDir, "system");
            File headlessSettingsFile = new File(systemDir, HEADLESS_SETTINGS_NAME);
            if (headlessSettingsFile.exists()) {
                Properties props = new Properties();
                try {
                    FileInputStream fis = new FileInputStream(headlessSettingsFile);
                    props.load(fis);
                    fis.close();
                    setProperties(props);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    ScriptLanguage getScriptLanguage() {
        return scriptLanguage;
    }

    public SkinProperties getSkinProperties() {
        return skinProperties;
    }
    
    @Unbound
    public ChainedObjects getChainedObjects() {
        // Built once, from root as it is at the first call. Later changes to root or
        // directoryChaining are not picked up. With NO_CHAINING nothing is stored, so each call
        // returns null.
        if(chainedObjects == null) {
            switch (directoryChaining) {
                case FULL_TREE:
                    chainedObjects = new FullTreeChainedObjects(root, this);
                    break;
                case SIBLINGS:
                    chainedObjects = new SiblingChainedObjects(root, this);
                    break;
                default:
                    break;
            }
        }
        return chainedObjects;
    }

    @Bean
    public RAWImageReadParam getRawParam() {
        return rawParam;
    }

    @Bean
    public void setRawParam(RAWImageReadParam rawParam) {
        this.rawParam = rawParam;
    }

	/**
	 * Always creates a new Interpreter but reuses an existing engine pool, resetting it instead of
	 * rebuilding it.
	 */
	void initInterpreter()
	{
		if (classLoader == null) {
			setClassLoader();
		}
		interpreter = new Interpreter();
		interpreter.setClassLoader(classLoader);
		if (scriptEnginePool == null)
			scriptEnginePool = new ScriptEnginePool(classLoader);
		else {
			scriptEnginePool.resetBshEngine();
			scriptEnginePool.clearEngineVariables();
		}
	}

	/**
	 * Search order is skin plugins, then skin lib jars, then the global plugins directory, all
	 * behind this class's loader as parent. The interpreter is switched to the new loader before
	 * the old one is closed, so it never holds a closed loader.
	 */
	private void setClassLoader()
	{
		File skinPluginsDir = new File(skinDir, "plugins");
		File skinLibDir = new File(skinDir, "lib");
		try {
			LinkedList<URL> all = new LinkedList<>();
			if (skinPluginsDir.exists())
				all.add(skinPluginsDir.toURI().toURL());
			if (skinLibDir.exists())
				all.addAll(Main.buildURLList(skinLibDir));
			all.add(cfg.pluginsDir.toURI().toURL());
			URL[] allURLs = all.toArray(new URL[all.size()]);
			URLClassLoader oldClassLoader = classLoader;
			classLoader = new URLClassLoader(allURLs, this.getClass().getClassLoader());
			if (interpreter != null) {
				interpreter.setClassLoader(classLoader);
				interpreter.getClassManager().setClassLoader(classLoader);
			}
			closeClassLoader(oldClassLoader);
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * A null loader fails the instanceof test and is ignored. Close errors are printed, not
	 * thrown.
	 */
	private void closeClassLoader(URLClassLoader cl)
	{
		if (cl instanceof Closeable) {
			try {
				cl.close();
				for (URL u : cl.getURLs()) {
					// Only "jar" URLs have their cached JarFile closed as well.
					if (u.getProtocol().equals("jar")) {
						((JarURLConnection)u.openConnection()).getJarFile().close();
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

	public void unloadCurrentSkin() throws IOException
	{
		System.out.println("Unloading " + getSkin());
		closeClassLoader(classLoader);
		classLoader = null;
		scriptEnginePool = null;
		// The map is replaced, not cleared, so ScriptEnvironment objects made earlier keep their
		// own map. The interpreter is left as is.
		compiledScriptCache = new HashMap<>();
	}

	/**
	 * The class loader and pool are built lazily, so this also works right after
	 * unloadCurrentSkin.
	 */
	public ScriptEnvironment getScriptEnvironment()
	{
		if (classLoader == null)
			setClassLoader();
		if (scriptEnginePool == null)
			scriptEnginePool = new ScriptEnginePool(classLoader);
		return new ScriptEnvironment(skin, classLoader, scriptEnginePool, compiledScriptCache, interpreter);
	}

	void setScriptEnvironment(ScriptEnvironment se)
	{
		// An environment cached for a different skin is ignored silently, and the current fields
		// stay.
		if (se != null && skin.equals(se.skin)) {
			if (MileNix.logger.isLoggable(Level.CONFIG)) {
				System.out.println("Using cached scriptEnvironment");
			}
			classLoader = se.classLoader;
			scriptEnginePool = se.scriptEnginePool;
			compiledScriptCache = se.compiledScriptCache;
			interpreter = se.interpreter;
		}
	}

	/**
	 * Object.clone is shallow. The copy shares the variant lists, filters, caches and class
	 * loader. It also shares astCache, whose AlbumBean.this is still the original bean.
	 */
	@Override
	public AlbumBean clone()
	{
		try {
			return (AlbumBean) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	private boolean isGeneratesFormat(OutputFormat format)
	{
		if (outputFormat == format) {
			return true;
		}
		// Variants count only when the skin supports them. Otherwise only the main output format
		// matters.
		if (skinProperties.isSupportsVariants()) {
			for (Variant v : thumbVariants) {
				if (v.getFormat() == format) {
					return true;
				}
			}
			for (Variant v : imageVariants) {
				if (v.getFormat() == format) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds an MD5 over every setting that affects generated images, so a change shows up as a
	 * different hash. The TreeMap keeps keys sorted, which keeps the serialized JSON, and so the
	 * digest, stable for equal settings. Key names are part of the digest, so renaming any key
	 * changes the hash for every existing album.
	 */
	private String getImageSettingsHash(EnumSet<ImageCategory> categories)
	{
		Map props = new TreeMap();
		if (categories.contains(ImageCategory.CLOSEUP)) {
			props.put("imageSize", getImageSize());
		}
		if (categories.contains(ImageCategory.THUMBNAIL)) {
			props.put("thumbSize", getThumbSize());
		}
		if (folderThumbDim != null && categories.contains(ImageCategory.FOLDER_THUMB)) {
			props.put("folderThumbSize", getFolderThumbSize());
		}
		props.put("scalingMethod", getScalingMethod());
		props.put("sharpenPercent", getSharpenPercent());
		props.put("qualityPercent", getQualityPercent());
		// Optional entries are added only when they differ from the default, so the hash stays the
		// same for albums that never touch them.
		if (highThumbnailCompressionQuality) {
			props.put("highThumbnailCompressionQuality", highThumbnailCompressionQuality);
		}
		props.put("progressiveMode", progressiveMode);
		props.put("keepMetaData", isKeepMetaData());
		// Only filters whose stage belongs to one of the requested categories count. A stage-4
		// thumbnail filter, for example, leaves a CLOSEUP-only hash unchanged.
		props.put("filterStack", filters.stream().filter(fn -> {
			for (ImageCategory cat : categories)
				if (cat.getStages().contains(fn.getStage()))
					return true;
			return false;
		}).collect(Collectors.toList()));
		if (thumbScale > 1) {
			props.put("thumbScale", thumbScale);
		}
		if (imageScale > 1) {
			props.put("imageScale", imageScale);
		}
		if (isGeneratesFormat(OutputFormat.WEBP)) {
			props.put("qualityPercentWebP", getQualityPercentWebP());
		}
		if (isGeneratesFormat(OutputFormat.AVIF)) {
			props.put("qualityPercentAVIF", getQualityPercentAVIF());
			props.put("speedAVIF", getSpeedAVIF());
		}
		if (getScalingMethod().equals("ScaleSmooth") && getSmoothScalingType() != CustomScaler.Type.STANDARD)
		{
			props.put("smoothScaingType", getSmoothScalingType().name());
		}
		if (!"".equals(getCreator()))
			props.put("creator", getCreator());
		if (!"".equals(getRights()))
			props.put("rights", getRights());
		if (!"".equals(getRightsURL()))
			props.put("rightsURL", getRightsURL());
		try {
			JSONEncoder jsonEnc = new JSONEncoder();
			if (MileNix.logger.isLoggable(Level.FINEST)) {
				System.out.println("--- Image settings ---");
				System.out.println(jsonEnc.serialize(props));
				System.out.println("--- End of image settings ---");
			}
			return DigestUtil.md5(jsonEnc.serialize(props));
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/*** ---------- ***********************************/
	/*** Property accessors ***********************************/
	/*** ---------- ***********************************/

	@Override
	public void setDirectory(String newDirectory)
	{
		String oldDirectory = directory;
		directory = newDirectory;
		// rootImageDir is derived here and must stay in step with directory.
		rootImageDir = new File(directory);
		firePropertyChange ("directory", oldDirectory, newDirectory);
	}

	File getRootImageDir()
	{
		return rootImageDir;
	}

	@Override
	public String getDirectory()
	{
		return directory;
	}

	public AlbumProject getCurrentProject()
	{
		return currentProject;
	}

	public void setCurrentProject(AlbumProject ap)
	{
		currentProject = ap;
	}

	public void setThumbSize(String newThumbSize) throws ParameterException
	{
		String oldThumbSize = thumbSize;
		// The stored string is rebuilt from the parsed size, so it is always "WxH". The event
		// still carries the raw argument.
		thumbDim = parseSize(newThumbSize);
		thumbSize = thumbDim.width + "x" + thumbDim.height;
		firePropertyChange ("thumbSize", oldThumbSize, newThumbSize);
	}

	public String getThumbSize()
	{
		return thumbSize;
	}

	public boolean isProcessFolderThumbs()
	{
		return processFolderThumbs;
	}

	/**
	 * folderThumbDim is computed only here. It stays null unless the skin reports
	 * supportsFolderThumbs as "true". An unparseable folderThumbSize falls back to the thumbDim
	 * instance that is current at this moment.
	 */
	public void setProcessFolderThumbs(boolean processFolderThumbs)
	{
		this.processFolderThumbs = processFolderThumbs;
		folderThumbDim = null;
		if (isProcessFolderThumbs() && "true".equals(skinProperties.getProperty("supportsFolderThumbs"))) {
			try {
				folderThumbDim = parseSize(folderThumbSize);
			} catch (IllegalArgumentException ex) {
				folderThumbDim = thumbDim;
			}
			// globalVariables is written only when folder thumbs get enabled. Disabling does not
			// update it.
			if (globalVariables != null) {
				globalVariables.put("processFolderThumbs", processFolderThumbs);
			}
		}
	}

	/**
	 * Does not recompute folderThumbDim. setProcessFolderThumbs must run afterwards for the new
	 * size to take effect.
	 */
	public void setFolderThumbSize(String folderThumbSize) throws ParameterException
	{
		String oldFolderThumbSize = this.folderThumbSize;
		this.folderThumbSize = folderThumbSize;
		firePropertyChange ("folderThumbSize", oldFolderThumbSize, folderThumbSize);
	}

	public String getFolderThumbSize()
	{
		return folderThumbSize;
	}

	public void setImageSize(String newImageSize) throws ParameterException
	{
		Dimension oldImageDim = imageDim;
		// The change event is named "imageDim" and carries Dimension values, not the size strings.
		imageDim = parseSize(newImageSize);
		imageSize = imageDim.width + "x" + imageDim.height;
		firePropertyChange ("imageDim", oldImageDim, imageDim);
	}

	public String getImageSize()
	{
		return imageSize;
	}

	public String getImageVariants()
	{
		return Jsoner.serialize(imageVariants);
	}

	@Unbound
	List<Variant> getImageVariantList()
	{
		return imageVariants;
	}

	public void setImageVariants(String imageVariants)
	{
		this.imageVariants = Variant.deserialize(imageVariants);
	}

	public String getThumbVariants()
	{
		return Jsoner.serialize(thumbVariants);
	}

	@Unbound
	List<Variant> getThumbVariantList()
	{
		return thumbVariants;
	}

	public void setThumbVariants(String thumbVariants)
	{
		this.thumbVariants = Variant.deserialize(thumbVariants);
	}

	@Unbound
	public Dimension getThemeImageDim()
	{
		return themeImageDim;
	}

	public void setThemeImageDim(Dimension themeImageDim)
	{
		Dimension oldDim = this.themeImageDim;
		this.themeImageDim = themeImageDim;
		firePropertyChange("themeImageDim", oldDim, themeImageDim);
	}

	public void setThemeImageSize(String themeImageSize)
	{
		// A null or unparseable size clears the theme dimension instead of failing.
		if (themeImageSize != null) {
			try {
				setThemeImageDim(parseSize(themeImageSize));
			} catch (IllegalArgumentException ex) {
				setThemeImageDim(null);
			}
		} else {
			setThemeImageDim(null);
		}
	}

	public String getThemeImageSize()
	{
		Dimension dim = getThemeImageDim();
		if (dim != null) {
			return dim.width + "x" + dim.height;
		} else {
			return "";
		}
	}

	@Unbound
	public Dimension getImageDim()
	{
		// Returns copies so callers cannot change the internal sizes. getSizeForStage returns the
		// internal instances.
		return new Dimension(imageDim);
	}

	@Unbound
	public Dimension getThumbDim()
	{
		return new Dimension(thumbDim);
	}

	public void setCols(int newCols)
	{
		int oldCols = cols;
		// Zero is ignored without firing an event. Negative values are accepted.
		if (newCols == 0)
			return;
		cols = newCols;
		firePropertyChange ("cols", oldCols, newCols);
	}

	public int getCols()
	{
		return cols;
	}

	public void setQualityPercent(int newQualityPercent)
	{
		qualityPercent = newQualityPercent;
	}

	public int getQualityPercent()
	{
		return qualityPercent;
	}

	public int getQualityPercentWebP()
	{
		return qualityPercentWebP;
	}

	public void setQualityPercentWebP(int qualityPercentWebP)
	{
		this.qualityPercentWebP = qualityPercentWebP;
	}

	public int getQualityPercentAVIF()
	{
		return qualityPercentAVIF;
	}

	public void setQualityPercentAVIF(int qualityPercentAVIF)
	{
		this.qualityPercentAVIF = qualityPercentAVIF;
	}

	public int getSpeedAVIF()
	{
		return speedAVIF;
	}

	public void setSpeedAVIF(int speedAVIF)
	{
		this.speedAVIF = speedAVIF;
	}

	public boolean isHiDPIThumbs()
	{
		return thumbScale > 1;
	}

	/**
	 * The scale is only ever 1 or 2. Unlike setHiDPIImages, no change event fires.
	 */
	public void setHiDPIThumbs(boolean hiDPI)
	{
		thumbScale = hiDPI ? 2 : 1;
	}

	@Unbound
	public int getImageScale()
	{
		return imageScale;
	}
	
	@Unbound
	public int getScaleForStage(int stage)
	{
		// Stages 1-3 work on images, the others on thumbnails
		switch(stage) {
			case 1:
			case 2:
			case 3:
				return getImageScale();
			// Folder-thumbnail stages share the thumbnail scale.
			default:
				return getThumbScale();
		}
	}
	
	@Unbound
	public Dimension getSizeForStage(int stage)
	{
		// Stages 1-3 work on images, 4-5 on thumbnails, the others on folder thumbnails
		switch(stage) {
			case 1:
			case 2:
			case 3:
				return imageDim;
			case 4:
			case 5:
				return thumbDim;
			// Stages 6 and above get folderThumbDim, which is null when folder thumbs are not
			// processed.
			default:
				return folderThumbDim;
		}
	}
	
	@Unbound
	public int getThumbScale()
	{
		return thumbScale;
	}

	public void setSharpenPercent(int newSharpenPercent)
	{
		sharpenPercent = newSharpenPercent;
	}

	public int getSharpenPercent()
	{
		return sharpenPercent;
	}

	public boolean isDisableColorSubsampling()
	{
		return disableColorSubsampling;
	}

	public void setDisableColorSubsampling(boolean disableColorSubsampling)
	{
		this.disableColorSubsampling = disableColorSubsampling;
	}

	public boolean isHiDPIImages()
	{
		return imageScale > 1;
	}

	public void setHiDPIImages(boolean hiDPI)
	{
		int oldImageScale = imageScale;
		imageScale = hiDPI ? 2 : 1;
		firePropertyChange ("imageScale", oldImageScale, imageScale);
	}

	public void useScaledImagesAsOriginals(boolean use)
	{
		_useScaledImagesAsOriginals = use;
	}

	public void setClassicReaders(boolean newClassicReaders)
	{
		classicReaders = newClassicReaders;
	}

	public boolean isClassicReaders()
	{
		return classicReaders;
	}

	public void setUseThumbForFolderIcon(boolean newUseThumbForFolderIcon)
	{
		useThumbForFolderIcon = newUseThumbForFolderIcon;
	}

	public boolean isUseThumbForFolderIcon()
	{
		return useThumbForFolderIcon;
	}

	public void setCpuCores(int c)
	{
		cpuCores = c;
	}

	public int getCpuCores()
	{
		return cpuCores;
	}

	public void setSlides(boolean newSlides)
	{
		slides = newSlides;
		// Turning slides off also drops the slide template.
		if (!newSlides) {
			slideTemplate = null;
		}
	}

	public boolean isSlides()
	{
		return slides;
	}

	public void setDateFormat(String newDateFormat)
	{
		dateFormat = newDateFormat;
	}

	public String getDateFormat()
	{
		return dateFormat;
	}

	@Unbound
	public DateFormat getDateFormatAsObject()
	{
		return df;
	}

	public ImageInfoFormatter getImageInfoFormatter()
	{
		return formatter;
	}

	public Color getImageBackgroundColor()
	{
		return imageBackgroundColor;
	}

	public void setImageBackgroundColor(Color backgroundColor)
	{
		imageBackgroundColor = backgroundColor;
	}

	public void processTemplateFile(File source, File dest) throws IOException, ElementException, ScriptException
	{
		TargetPage page = new TargetPage(dest);
		String data = astCache.get(source).eval(evaluator);
		// Writes UTF-8 when writeUTF8 is set, otherwise textEncoding.
		page.writeChangesBg(data, writeUTF8 ? "UTF-8" : textEncoding);
	}

	public void processTemplateFile(File source, Writer writer) throws IOException, ElementException, ScriptException
	{
		String data = astCache.get(source).eval(evaluator);
		writer.write(data);
	}

	@Unbound
	public ASTCache getASTCache()
	{
		return astCache;
	}

	public String processTemplate(String s) throws ElementException, ScriptException
	{
		return new AST(this, new Section(s)).eval(evaluator);
	}

	public String processSection(Section sec, Scope vars) throws ElementException, ScriptException
	{
		return new AST(this, sec).eval(evaluator, vars);
	}

	public String processSection(Section sec, Map<String, Object> vars) throws ElementException, ScriptException
	{
		return new AST(this, sec).eval(evaluator, new Scope(vars));
	}
	
	public void processTemplateFile(File source, File dest, Map vars)
		   throws IOException, ElementException, ScriptException
	{
		processTemplateFile(source, dest, vars, writeUTF8 ? "UTF-8" : textEncoding);
	}

	private void processTemplateFile(File source, File dest, Map vars, String encoding)
		   throws IOException, ElementException, ScriptException
	{
		TargetPage page = new TargetPage(dest);
		String data = astCache.get(source).eval(evaluator, new Scope(vars));
		page.writeChangesBg(data, encoding);
	}

	@Deprecated
	public File[] listFiles(File dir, boolean includeDirs, File outputDir) throws IOException
	{
		FileCollection fc = new FileCollection(this, dir);
		FileFilter filter;
		if (includeDirs)
			filter = new AlbumFileFilter(this);
		else
			filter = new AlbumFileFilter(this, null, ignorePattern);
		return fc.listFiles(filter).toArray(File[]::new);
	}

	private void cleanIfRequested(File dir) throws IOException
	{
		IO.createDirectories(dir.toPath());
		// The directory is always created. It is emptied only when the config asks for cleaning
		// and images are not being appended.
		if (cfg.isCleanOutputFiles() && !appendImages) {
			IO.emptyDir(dir);
		}
	}

	private AlbumObject[] limitTo(AlbumObject[] arr, int max)
	{
		// A max of zero or less means no limit. With max 3 and five entries, the first three are
		// kept. When nothing is cut, the same array is returned.
		if (max > 0 && max < arr.length) {
			AlbumObject[] limited = new AlbumObject[max];
			System.arraycopy(arr, 0, limited, 0, max);
			return limited;
		} else {
			return arr;
		}
	}

	private static List<AlbumObject> excludePages(List<AlbumObject> all)
	{
		List<AlbumObject> filtered = new ArrayList<AlbumObject>();
		for (AlbumObject ao : all) {
			if (ao.getCategory()!=Category.webPage) {
				filtered.add(ao);
			}
		}
		return filtered;
	}

	private static AlbumObject[] excludeCategory(AlbumObject[] all, Category excludeCat)
	{
		boolean anyExcluded = false;
		List<AlbumObject> filtered = new ArrayList<AlbumObject>();
		for (AlbumObject ao : all) {
			if (ao.getCategory() != excludeCat) {
				filtered.add(ao);
			} else {
				anyExcluded = true;
			}
		}
		// The input array itself is returned when nothing matched, so callers must not assume they
		// got a copy.
		return anyExcluded ? filtered.toArray(new AlbumObject[filtered.size()]) : all;
	}

  /**
   * If nothing is hidden, the input array itself is returned rather than a copy.
   */
  private static AlbumObject[] excludeHidden(AlbumObject[] all) {
    boolean foundHidden = false;
    List<AlbumObject> filtered = new ArrayList<>();
    for (AlbumObject ao : all) {
      if (!ao.isHidden()) {
        filtered.add(ao);
      } else {
        foundHidden = true;
      }
    }

    return foundHidden ? filtered.toArray(new AlbumObject[filtered.size()]) :
            all;
  }

  /**
   * The first pass counts included objects to size the array, and the second fills it in list
   * order.
   */
  private static AlbumObject[] toArray(List<AlbumObject> all) {
    int nIncluded = 0;
    for (AlbumObject ao : all) {
      if (ao.isIncluded()) {
        nIncluded++;
      }
    }

    AlbumObject[] included = new AlbumObject[nIncluded];

    int i = 0;
    for (AlbumObject ao : all) {
      if (ao.isIncluded()) {
        included[i++] = ao;
      }
    }

    return included;
  }

  private void makeAlbumForFolder(AlbumObject folder, File outputDir, int level)
          throws IllegalArgumentException, IOException,
          OperationAbortedException, ElementException, ScriptException {
    fireFolderProcessingStarted(folder);

    if (!folder.isFolder()) {
      throw new IllegalArgumentException(Msg.get("engine.invalidDirectoryError"));
    }

    List<AlbumObject> children = folder.getChildren();
    AlbumObject[] reallyAllObjects = toArray(children);
    AlbumObject[] allObjects = toArray(excludePages(children));
    AlbumObject[] objects = excludeCategory(allObjects, Category.folder);

    // objects never holds folders. allObjects loses them only when neither subdirectories nor
    // directory entries are wanted.
    if (!subdirs && !includeDirectories) {
      allObjects = excludeCategory(allObjects, Category.folder);
    }

    objects = limitTo(objects, limit);
    allObjects = limitTo(allObjects, limit);

    IO.createDirectories(outputDir.toPath());

    // Level 0 is the root folder, so resources and styles are written only once per album.
    if (level == 0) {
      // Create the directory that will hold resources like images and stuff
      if (resDir != null) {
        File stylesResDir = new File(skinDir, "styles/" + IO.baseName(style));
        try (Profiler.Sample _s = Profiler.profile("Copy res files")) {
          IO.copyDirectoryContent(srcResDir, resDir, false, null, Config.getConfig().isUseHardLinks());

          if (stylesResDir.exists()) {
            IO.copyDirectoryContent(stylesResDir, resDir, false, null, Config.getConfig().isUseHardLinks());
          }
        }

        File commonStyleFile = new File(skinDir, "common.css");

        if (commonStyleFile.exists()) {
          File baseStyleFile = new File(skinDir, "base.css");
          if (!baseStyleFile.exists()) baseStyleFile = new File(cfg.progDir, "system/base.css");

          if (!baseStyleFile.exists()) {
            processTemplateFile(commonStyleFile, new File(resDir, "common.css"));
          } else {
            TargetPage commonStylePage;
            commonStylePage = new TargetPage(new File(resDir, "common.css"));
            StringWriter sw = new StringWriter();
            // base.css is written ahead of common.css, and both go into one common.css in resDir.
            processTemplateFile(baseStyleFile, sw);
            processTemplateFile(commonStyleFile, sw);
            commonStylePage.writeChangesBg(sw.toString(), writeUTF8 ? "UTF-8" : textEncoding);
          }
        }

        File styleFile = new File(skinDir, "styles/" + style);
        File destFile = new File(resDir, "styles.css");
        // A missing or empty style file removes any styles.css left over from an earlier build.
        if (style != null && styleFile.exists() && styleFile.length() > 0) {
          processTemplateFile(styleFile, destFile);
        } else {
          destFile.delete();
        }
      }

      File projectResDir = new File(rootImageDir, "res");
      // This is skipped when the project's res folder is itself the output res folder, so it is
      // not copied onto itself.
      if (projectResDir.exists() && !projectResDir.equals(resDir) && resDir != null) {
        copyAlbumFolder(projectResDir, resDir, new AlbumFileFilter(this).setResDir(true));
      }
    }

    // Create the gifs directory
    File gifsDir = new File(skinDir, "gifs");
    if (gifsDir.exists()) {
      File outputGifsDir = new File(outputDir, "gifs");
      cleanIfRequested(outputGifsDir);
      IO.copyDirectoryContent(gifsDir, outputGifsDir, true);
    }

    AlbumBeanEvent eventObject = new AlbumBeanEvent(this, folder.getFile(),
            IO.relativePath(folder.getFile(), rootImageDir.getParentFile()), Msg.get("engine.readingMetadataInfo"));

    fireImageProcessingStarted(eventObject);

    //Register all variables first so that they can be used in scripts
    Collection<AlbumObject> errorObjects = registerVariables(reallyAllObjects, outputDir);

    // Exclude albumobjects that were not successfully loaded
    allObjects = excludeErrors(allObjects, errorObjects);
    objects = excludeErrors(objects, errorObjects);
    reallyAllObjects = excludeErrors(reallyAllObjects, errorObjects);

    fireStatus(Msg.get("engine.makingIndexPages"));

    // Collect the visible objects and create the variables for this folder
    AlbumObject[] visibleObjects = includeDirectories ? allObjects : objects;
    visibleObjects = Arrays.stream(visibleObjects).parallel().filter(ao -> !ao.isHidden()).toArray(AlbumObject[]::new);
    // These are set before the predir script and the index pages run, so both see this folder's
    // objects.
    this.reallyAllObjects = reallyAllObjects;
    currentObjects = visibleObjects;
    Scope folderVars = createFolderVars(folder, outputDir, visibleObjects, objects, level).name("FolderVars");
    Scope currentfolderScope = new Scope(folder.getVars().getMap()).name("Current folder");
    evaluator.setCurrentFolderScope(currentfolderScope);
    evaluator.enterScope(folderVars);

    // Process predir script for folder
    try (Profiler.Sample _s = Profiler.profile("predir processing")) {
      processScript(resolveScriptFile(skinDir, "predir"), folderVars);
      processScript(resolveScriptFile(cfg.progDir, "system/predir"), folderVars);
    }

    // Create the index pages for the folder
    makeIndexPages(folder, outputDir, visibleObjects, folderVars);

    // These fields change for each folder and are read by the image tasks. This is consistent only
    // because the recursion into subfolders starts after invokeAll has returned.
    slidesDir = new File(outputDir, slideDirectory);
    thumbsDir = new File(outputDir, thumbDirectory);

    // Read the current output, thumbs and slides contents (We'll need them later)
    // Do it in parallel to make it fast
    fireStatus(Msg.get("ui.readingFileAttributes") + "...");
    // These three directory listings run in parallel on the worker pool. The creation checks and
    // processImage use the cached results instead of reading the disk again.
    Future<Set<String>> onf = IO.workerPool.submit(() -> CachedFile.map(outputDir).keySet());
    Future<TreeMap<String, CachedFile>> tdf = IO.workerPool.submit(() -> CachedFile.map(thumbsDir));
    Future<TreeMap<String, CachedFile>> sdf = IO.workerPool.submit(() -> CachedFile.map(slidesDir));
    try {
      Set<String> outputNames = onf.get();
      TreeMap<String, CachedFile> thumbsContents = tdf.get();
      TreeMap<String, CachedFile> slidesContents = sdf.get();

      if (!outputNames.contains(slideDirectory)) {
        IO.createDirectories(slidesDir.toPath());
      }

      if (!outputNames.contains(thumbDirectory)) {
        IO.createDirectories(thumbsDir.toPath());
      }

      if (!processFolderThumbs) {
        // When folder thumbs are not processed, delete existing thumbs of the subfolders
        folder.getChildren().stream().filter(ao -> ao.isFolder()).forEach(ao -> {
          String folderName = ao.getWebName();
          SortedMap<String, CachedFile> tail = thumbsContents.tailMap(folderName);
          Iterator<Map.Entry<String, CachedFile>> it = tail.entrySet().iterator();
          while (it.hasNext()) {
            Map.Entry<String, CachedFile> e = it.next();
            // thumbsContents is sorted, so every key starting with folderName follows it directly.
            // The loop deletes those thumbs and stops at the first key without that prefix or with
            // the folderName + "_" prefix. it.remove keeps the map in step with the disk for
            // processImage later.
            if (!e.getKey().startsWith(folderName) || e.getKey().startsWith(folderName + "_")) break;
            e.getValue().delete();
            it.remove();
          }
        });
      }

      // For each albumobject, process web pages and copy audio clips
      indexNum = 0;

      for (AlbumObject ao : reallyAllObjects) {
        // Web pages are rendered only with full-site support. Their variables chain to folderVars,
        // so folder-level values resolve.
        if (ao.getCategory() == Category.webPage && getSkinProperties().isFullSiteSupport()) {
          assertPageUpdated(ao);

          // Process object page
          File targetPage = new File(outputDir, IO.baseName(ao.getFile()) + getPageExtension());
          ao.getVars().setOuter(folderVars);
          processTemplateFile(ao.getFile(), targetPage, ao.getVars());
        }

        // Copy audio clip if needed
        File audioClip = ao.getAttachments().get(Attachments.Type.AUDIO);
        if (audioClip != null && audioClip.exists()) {
          AlbumSynchronizer synchronizer = new AlbumSynchronizer(this);
          File translated = synchronizer.translate(ao);
          File destAudioClip = synchronizer.getAudioClipFile(ao, translated);

          // The audio clip is copied only when the destination is dirty compared with the source.
          if (MileNixUtilities.isDirty(destAudioClip, audioClip)) {
            IO.copyFile(audioClip, destAudioClip);
          }
        }
      }

      JSONMaker jm = getJSONMaker();
      if (jm != null) {
        jm.makeDataPages(folder, outputDir, reallyAllObjects);

        // The tree is built once, from the root folder.
        if (jm.isMakeTree() && level == 0) {
          jm.makeTree(folder, outputDir);
        }
      }

      // Adjust image links, leaving out web locations unless slides are made for them
      adjustImageLinks(outputDir, getSkinProperties().isMakeWebLocationSlides() ? objects : excludeCategory(objects, Category.webLocation));

      // Process images in parallel
      Collection<AlbumObject> toProcess = Arrays.asList(allObjects).stream()
              .filter(ao -> !ao.isFolder() || folderThumbDim != null || ao.getAttachments().isPresent(Attachments.Type.IMAGE))
              .collect(Collectors.toList());
      AlbumObject representing = folder.getRepresentingAlbumObject();
      // A representing image that belongs to this folder but is not included would otherwise get
      // no thumb. Its variables are registered first, as for the other objects.
      if (representing != null && representing.getParent() == folder &&
              representing.isDisplayableImage() && !representing.isIncluded()) {
        // We must manually process the folder thumb here as we do not process it otherwise.
        registerVariables(representing, outputDir, true);
        toProcess.add(representing);
      }

      List<Callable<Object>> tasks = new ArrayList<>();
      createHardLinks = Config.getConfig().isUseHardLinks();
      // This is computed once per folder and shared by every slide task.
      String rootPath = IO.relativePath(rootOutputDir, thumbsDir);
      for (AlbumObject ao : toProcess) {
        tasks.add(() -> {
          // Once one task aborts and shuts the pool down, tasks that have not started yet return
          // at once.
          if (threadPool.isShutdown()) return null;

          // We make the slide only if the albumobject is not a folder
          if (!ao.isFolder()) {
            if (slideTemplate != null && (ao.getCategory() != Category.webLocation ||
                    getSkinProperties().isMakeWebLocationSlides())) {
              if (ao.isIncluded()) {
                makeSlide(ao, rootPath);
              }
            } else {
              // Delete slide
              File f = new File(slidesDir, pageNamer.getSlideName(ao.getFile()));
              f.delete();
            }
          }

          AlbumBeanEvent eo = new AlbumBeanEvent(this, outputDir,
                  IO.relativePath(outputDir, rootImageDir.getParentFile()),
                  ao.getName());

          // Do the default image processing actions, like making scaled thumbs and slides
          processImage(ao, outputDir, outputNames, thumbsContents, slidesContents, eo);
          // This is counted even when the image's event then aborts.
          processedFiles.incrementAndGet();

          // This checks two separate abort flags. eo belongs to this one image, and eventObject
          // covers the whole folder run, so a listener may set it during
          // fireImageProcessingFinished.
          if (eo.isAborted()) {
            threadPool.shutdown();
            throw new OperationAbortedException();
          }

          fireImageProcessingFinished(eo);
          if (eventObject.isAborted()) {
            threadPool.shutdown();
            throw new OperationAbortedException();
          }

          return null;
        });
      }

      // invokeAll waits for every task. Calling get in task order then rethrows the first failure,
      // wrapped in an ExecutionException.
      List<Future<Object>> results = threadPool.invokeAll(tasks);
      for (Future<Object> result : results) {
        result.get();
      }
    } catch (InterruptedException e) {
    } catch (ExecutionException ex) {
      // This unwraps the task failure so callers see the checked types this method declares. An
      // abort is rethrown without a stack trace being printed.
      Throwable t = ex.getCause();
      if (!(t instanceof OperationAbortedException)) t.printStackTrace(System.err);
      if (t instanceof ElementException) throw (ElementException) t;
      if (t instanceof ScriptException) throw (ScriptException) t;
      if (t instanceof IOException) throw (IOException) t;
      if (t instanceof OperationAbortedException) throw (OperationAbortedException) t;
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      if (t instanceof Error) throw (Error) t;
      throw new RuntimeException(t);
    }

    // Process folder image if required
    if (themeImageProcessor != null) {
      themeImageProcessor.processThemeImage(folder, outputDir);
    }

    // Process postdir script for folder
    processScript(resolveScriptFile(skinDir, "postdir"), folderVars);
    processScript(resolveScriptFile(cfg.progDir, "system/postdir"), folderVars);
    fireFolderProcessingFinished(folder);

    // Clean up empty directories
    removeIfEmpty(new File(outputDir, thumbDirectory));
    removeIfEmpty(new File(outputDir, slideDirectory));

    // The scope is left before descending, so a subfolder's FolderVars is not pushed on top of
    // this folder's.
    evaluator.exitScope(folderVars);

    // Generate album stuff for each subdir
    if (subdirs) {
      for (AlbumObject ao : allObjects) {
        if (ao.isFolder() && !isLinkInternally(ao)) {
          File sourceSubDir = ao.getFile();
          File outputSubDir = new File(outputDir, sourceSubDir.getName());

          if (needsToProcessDir(ao, outputSubDir)) {
            makeAlbumForFolder(ao, outputSubDir, level + 1);
          }
        }
      }
    }
  }

  private boolean needsToProcessDir(AlbumObject folder, File outputDir) {
    try {
      // A folder is made when updatedDirsOnly is off, when its output does not exist, or when its
      // newest content is at least as recent as lastMadeDate. An IO error while checking skips the
      // folder.
      return !updatedDirsOnly || !outputDir.exists() /* The directory need to be processed */ ||
              MileNixUtilities.deepLastModified(folder) >= lastMadeDate;
    } catch (IOException ex) {
      return false;
    }
  }

  private static void removeIfEmpty(File dir) throws IOException {
    File[] files = dir.listFiles();
    // listFiles returns null for a missing path or a non-directory, so only an existing empty
    // directory is deleted.
    if (files != null && files.length == 0) {
      // Directory is empty, remove it
      dir.delete();
    }
  }

  /**
   * With no errors the same array comes back uncopied. removeAll matches entries using equals.
   */
  private AlbumObject[] excludeErrors(AlbumObject[] objects, Collection<AlbumObject> errors) {
    if (errors.isEmpty()) {
      return objects;
    }

    LinkedList<AlbumObject> list = new LinkedList<>();
    for (AlbumObject object : objects) {
      list.addLast(object);
    }

    list.removeAll(errors);

    return list.toArray(new AlbumObject[list.size()]);
  }

  private static AlbumObjectProperties propertiesOf(AlbumObject ao) {
    // An object with a view root takes its properties from that root.
    AlbumObject viewRoot = ao.getViewRoot();
    if (viewRoot != null) ao = viewRoot;
    return ao.getProperties();
  }

    /**
     * Processes one album object: videos, copied originals, scaled images and thumbnails.
     *
     * @param ao the <tt>AlbumObject</tt> we want to process
     * @param outputDir the output directory
     * @param thumbsContents A <tt>Map</tt> with the contents of the 'thumbs' dir.
     * @param slidesContents A <tt>Map</tt> with the contents of the 'slides' dir.
     * @param eventObject The event object that is passed to the listeners.
     */
    public void processImage(AlbumObject ao, File outputDir, Set<String> outputNames, Map<String, CachedFile> thumbsContents, Map<String, CachedFile> slidesContents, AlbumBeanEvent eventObject) {
        try {
            final File thumbsDir = new File(outputDir, this.thumbDirectory);
            final Scope locals = ao.getVars();
            AlbumObject rep = ao.getRepresentingAlbumObject();
            if (rep == null) rep = ao;
            Dimension imageDim = getImageDim(locals);
            // Folders use their own thumb size only when folderThumbDim is set.
            final boolean isFolderThumb = ao.isFolder() && this.folderThumbDim != null;
            final Dimension thumbDim = isFolderThumb ? getFolderThumbDim(locals) : getThumbDim(locals);

            final ImageRenderer renderer = ao.getRenderer();
            renderer.deleteUnusedVariants(thumbsContents, slidesContents);

            Orientation orientation = ao.getOrientation();

            Includes includes = getIncludes(ao);
            VideoProcessor vp = getVideoProcessor();
            // Without custom settings the parameters are reset to null on every call.
            if (!this.useCustomVideoSettings) vp.setVideoParameters(null);
            boolean supportedVideo = vp.isFormatSupported(ao.getFile());
            // begin important file processing
            synchronized (this) {
                fireImageProcessingStarted(eventObject);
                // The event is fired before this return, so internally linked objects still report
                // a start.
                if (isLinkInternally(ao)) return; // the link target takes care of thumb and original file
                if (supportedVideo && !ao.isIncludeOriginal()) {
                    AlbumObjectProperties props = ao.getProperties();
                    this.root.getProperties().put("ffmpegVideo", true);
                    // Objects without a stored hash fall back to the last album-wide video hash.
                    String lastHash = props.get("videoSettingsHash", this.lastVideoSettingsHash);
                    boolean changed = !this.videoSettingsHash.equals(lastHash);
                    final CachedFile oldOutputVideoFile = new CachedFile(vp.getOldOutputVideoFile(ao.getFile(), outputDir));
                    CachedFile outputVideoFile = new CachedFile(vp.getOutputVideoFile(ao.getFile(), outputDir));
                    // An output left under the old video name is renamed to the current name so
                    // the earlier encode can be reused.
                    if (outputVideoFile.lastModified() == 0 && oldOutputVideoFile.lastModified() != 0) {
                        oldOutputVideoFile.renameTo(outputVideoFile);
                        outputVideoFile = oldOutputVideoFile;
                    }
                    // && binds tighter than ||, so make mode "all" re-encodes a video only
                    // together with forceVideoProcessing, while a changed settings hash or a dirty
                    // output re-encodes in any mode.
                    if (getMakeMode() == MakeMode.all && forceVideoProcessing || changed || MileNixUtilities.isDirty(outputVideoFile, ao.getFile())) {
                        vp.setProgressMonitor(new VideoProcessor.ProgressMonitor() {
                            private DecimalFormat twoDec = new DecimalFormat("0.##");

                            public void progress(VideoProcessor.ProgressInfo info) {
                                // Percentage from the clip position, e.g. 1500 of 6000 ms shows
                                // "25%". A zero duration makes the double division yield NaN or
                                // Infinity rather than throw.
                                eventObject.msg = ao.getName() + " (" + twoDec.format(((double) info.currentMillis / info.durationMillis) * 100.0) + "%" + (info.speed != null ? "  " + info.speed : "") + ')';
                                AlbumBean.this.fireVideoProcessingProgress(eventObject, ((float) info.currentMillis) / info.durationMillis);
                                if (eventObject.isAborted()) {
                                    vp.abortProcessing();
                                    // Aborting stops the encoder and unwinds through processImage,
                                    // where OperationAbortedException is rethrown rather than
                                    // reported as an error.
                                    throw new OperationAbortedException();
                                }
                            }
                        });
                        TimeCode tcStart = (TimeCode) props.get("videoClipStart");
                        TimeCode tcLength = (TimeCode) props.get("videoClipLength");
                        vp.processVideo(ao.getFile(), orientation, tcStart, tcLength, outputDir);
                        props.put("videoSettingsHash", vp.getVideoSettingsHash());
                        props.save(true);
                    }
                } else if (!(!ao.isFolder() && !outputDir.equals(ao.getFile().getParentFile())) || ao.getCategory() == Category.webPage) {
                    // Folders, files already in the output dir and web pages need no copying
                } else if (this.copyOriginals && includes.original || includes.closeup && !ao.isDisplayableImage() && !supportedVideo) {
                    // We may copy original due to original inclusion or unusable album object inclusion
                    if (!appendImages || ao.getFile().lastModified() > new File(ao.getCategory() == Category.video ? this.slidesDir : outputDir, ao.getFile().getName()).lastModified()) {
                        if (ao.getCategory() == Category.video)
                            this.createHardLinks = IO.copyFile(ao.getFile(), this.slidesDir, false, this.createHardLinks);
                        else this.createHardLinks = IO.copyFile(ao.getFile(), outputDir, false, this.createHardLinks);
                    }
                } else if (outputNames.contains(ao.getFile().getName())) {
                    File f = new File(outputDir, ao.getFile().getName());
                    // Deletion is done only when this directory check passes.
                    if (IO.isSubdirectoryOf(outputDir, root.getFile())) f.delete();
                }
            }

            File file = ao.getFile();
            File repFile = ao.getRepresentingImageFile();
            if (repFile != null) file = repFile;
            // Objects with neither a representing file nor a displayable image get no scaled image
            // or thumb.
            if (repFile == null && !rep.hasDisplayableImage()) return; // nothing to process here

            Targets targets = Targets.of(ao);
            File thumbFile = new CachedFile(thumbsDir, targets.thumb);
            File scaledFile = new CachedFile(this.slidesDir, targets.closeup);

            // Set up the intermediate image.
            BufferedImage original = null;
            ColorModel colorModel = null;
            Object metaData = null;
            // Tri-state cache for isImageSettingsChanged: null means not yet computed. It is
            // filled inside the scaled-image condition and reused by the thumbs condition, so the
            // XMP of the scaled file is read at most once.
            Boolean changed = null;

            FilterList stack = (FilterList) ao.getProperties().get("filterList");
            FilterPipeline filterPipeline = new FilterPipeline(stack);

            // Scaled image processing
            if (getMakeMode() == MakeMode.all || this.makeThumbs && renderer.isThumbsDirty(thumbFile, thumbsContents) || (includes.closeup || repFile != null) && (!isFolderThumb && renderer.isCloseupsDirty(scaledFile, slidesContents) || (changed = isImageSettingsChanged(scaledFile, changed)))) {
                this.imagesProcessed = true;
                int subsampling = 1;
                boolean isPhotoSphere = PhotoSphere.isPhotoSphere(ao);
                if (!isPhotoSphere) {
                    Dimension maxImageDim = getScaledDim(renderer.getMaxCloseupDimension(imageDim), imageScale);
                    Dimension maxThumbDim = getScaledDim(renderer.getMaxThumbDimension(thumbDim), this.thumbScale);
                    // Each axis is maxed separately: a 640x480 closeup with a 124x800 thumb gives
                    // 640x800 bounds, so subsampling never drops below either target.
                    Dimension maxBounds = new Dimension(java.lang.Integer.max(maxImageDim.width, maxThumbDim.width), java.lang.Integer.max(maxImageDim.height, maxThumbDim.height));
                    if (!this.scalingMethod.equals("ScaleSmooth")) {
                        subsampling = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxBounds);
                    } else if (System.getProperty("maxSubsampling") != null) {
                        int maxSubsampling = java.lang.Integer.parseInt(System.getProperty("maxSubsampling"));
                        int ss = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxBounds, 0);
                        // With ScaleSmooth, subsampling happens only when the maxSubsampling
                        // system property is set and is capped by it, e.g. a computed 4 with a cap
                        // of 2 gives 2. A non-numeric value throws and is reported as an error for
                        // this object.
                        subsampling = Math.min(maxSubsampling, ss);
                    }
                }
                // A reused scaled file keeps colorModel null, so no profile conversion is applied
                // to it.
                if (_useScaledImagesAsOriginals && scaledFile.exists()) {
                    original = FileFilters.loadImage(scaledFile);
                } else {
                    original = FileFilters.loadImage(file, subsampling, ao.getImageInfo().isRaw() ? (ImageReadParam) ao.getProperties().get("imageReadParam", getRawParam()) : null,
                            FileFilters.ReaderFlag.DONT_APPLY_COLOR_PROFILE);

                    // The image is read without applying its profile; a model is kept only for
                    // non-sRGB sources so ColorProfileFilter converts it later.
                    colorModel = original.getColorModel();
                    // skip the whole ColorProfileFilter thing if it is sRGB anyway:
                    if (colorModel.getColorSpace().isCS_sRGB())
                        colorModel = null;
                }
                // A shut-down thread pool signals an aborted run; this needs threadPool to be
                // non-null.
                if (this.threadPool.isShutdown()) return; // processing aborted

                original = RotationSupport.adjustOrientation(original, orientation);

                boolean writeXmpToFile = this.keepXmpData && ao.getXmpManager() != null;
                if (writeXmpToFile) {
                    XmpManager mgr = ao.getXmpManager();
                    // The hash stored in the scaled file's XMP is what isImageSettingsChanged
                    // reads on the next smart run.
                    mgr.setMileNixProperty("imageSettingsHash", this.imageSettingsHash);
                    mgr.deleteMileNixProperty("from");
                    injectCopyrightProperty(mgr.getCreator(), this.creator, mgr::setCreator);
                    injectCopyrightProperty(mgr.getRights(), this.rights, mgr::setRights);
                    injectCopyrightProperty(mgr.getRightsURL(), this.rightsURL, mgr::setRightsURL);
                }
                if (includes.closeup || ao.getCategory() == Category.video && repFile != null) { // repFile means it's linked to a 'linkImage':
                    String ext = IO.extensionOf(file).toLowerCase();
                    boolean isJPEG = "jpeg".equals(ext) || "jpg".equals(ext);
                    // A JPEG that needs no scaling, filtering, variants or rotation is copied byte
                    // for byte instead of re-encoded.
                    if (!isJPEG || this.forceProcessing || original.getWidth() > imageDim.width || original.getHeight() > imageDim.height || stack != null && stack.getPosition() != 0 || !this.filters.isEmpty() || !imageVariants.isEmpty() && skinProperties.isSupportsVariants() || orientation != Orientation.normal) { // It's a non-JPEG or a milenix modified image
                        BufferedImage bi = processFilters(filterPipeline, original, ao, locals, 1);
                        if (isPhotoSphere) {
                            bi = PhotoSphere.scaleToPowerOfTwo(bi, this);
                            PhotoSphere.addAutoCalculatedFields(ao, bi);
                            // Photospheres bypass processCloseups, so their colour conversion
                            // happens here.
                            if (colorModel != null) bi = new ColorProfileFilter().filter(colorModel, bi, null);
                            bi = processFilters(filterPipeline, bi, ao, locals, 2);
                        } else {
                            if (!ao.isFolder())
                                bi = renderer.processCloseups(bi, colorModel, filterPipeline, this.slidesDir);
                        }
                        if (this.threadPool.isShutdown()) return;
                        Dimension realImageDim = getScaledDim(imageDim, this.imageScale);
                        realImageDim = renderer.getMaxCloseupDimension(realImageDim);
                        Dimension realThumbDim = getScaledDim(thumbDim, this.thumbScale);
                        realThumbDim = renderer.getMaxThumbDimension(realThumbDim);
                        // Use the intermediate image for thumbs if the closeup is at least as large as the thumb:
                        if (realImageDim.width >= realThumbDim.width && realImageDim.height >= realThumbDim.height) {
                            // No need to keep original:
                            original.flush();
                            // If the closeup is at least as large as the thumb in both dimensions,
                            // e.g. a 1280x960 closeup and a 248x248 thumb, the already processed
                            // intermediate feeds the thumb instead of the full original.
                            original = renderer.getAndResetIntermediateImage();
                            // The kept intermediate must not be colour-converted again, so the
                            // model is dropped.
                            colorModel = null; // colorModel is null whenever intermediate is kept
                        }
                        if (this.keepMetaData) {
                            try {
                                // metaData stays null for formats that cannot supply metadata.
                                metaData = FileFilters.getMetaData(file);
                            } catch (UnsupportedOperationException e) {
                                // getting metadata not supported for this file
                            }
                        }

                        // Nothing is written when the scaled target is the source file itself or
                        // the object is a folder.
                        if (!scaledFile.equals(file) && !ao.isFolder()) {
                            if (!scaledFile.getParentFile().exists()) Files.createDirectory(scaledFile.getParentFile().toPath());
                            if (writeXmpToFile && FileFilters.isJPEGImage(scaledFile)) {
                                // The image is encoded to bytes first so the XMP manager can write
                                // them together with the XMP packet.
                                byte[] bytes = FileFilters.saveImage(bi, new VirtualFile(scaledFile), IO.extensionOf(scaledFile), this, (IIOMetadata) metaData);
                                ao.getXmpManager().save(bytes, scaledFile);
                            } else {
                                // AVIF carries XMP and EXIF inside AVIFMetadata, which replaces
                                // metaData for this save and later ones.
                                if (FileFilters.isAVIFImage(scaledFile)) {
                                    AVIFMetadata avifMeta = new AVIFMetadata();
                                    if (writeXmpToFile) avifMeta.setXmp(ao.getXmpManager().serialize());
                                    if (metaData != null) {
                                        avifMeta.setEXIF(AVIFMetadata.getEXIFBytes((IIOMetadata) metaData));
                                    }
                                    metaData = avifMeta;
                                }
                                FileFilters.saveImage(bi, scaledFile, IO.extensionOf(scaledFile), this, (IIOMetadata) metaData);
                            }
                            bi.flush();
                            // The pixels were already rotated by adjustOrientation, so any copied
                            // EXIF orientation tag is reset to 1 to stop viewers from rotating the
                            // image a second time. This only matters when metadata was copied.
                            if (metaData != null && orientation != Orientation.normal) try {
                                RotationSupport.setOrientation(1, scaledFile);
                            } catch (IOException ioe) {
                                // resetting the orientation tag is best effort
                            }
                        }
                    } else {
                        // Unmodified JPEGs are copied unchanged.
                        IO.copyFile(file, scaledFile);
                    }
                }
            }

            boolean folderThumbChanged = false;
            if (isFolderThumb) {
                AlbumObjectProperties props = propertiesOf(ao);
                // A folder without a stored hash compares unequal and so is rebuilt.
                folderThumbChanged = !this.folderThumbSettingsHash.equals(props.get("folderThumbSettingsHash"));
            }

            // Thumbs processing
            if (this.makeThumbs && !thumbFile.equals(file) && (getMakeMode() == MakeMode.all || renderer.isThumbsDirty(thumbFile, thumbsContents) || isImageSettingsChanged(scaledFile, changed) || folderThumbChanged)) {
                // The closeup step was skipped, so the source is loaded again. Orientation is
                // applied here only for the source file, not for a reused scaled file.
                if (original == null) {
                    int subsampling = 1;
                    if (!this.scalingMethod.equals("ScaleSmooth")) {
                        Dimension maxThumbDim = getScaledDim(renderer.getMaxThumbDimension(thumbDim), this.thumbScale);
                        subsampling = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxThumbDim);
                    }
                    if (this._useScaledImagesAsOriginals && scaledFile.exists()) {
                        original = FileFilters.loadImage(scaledFile);
                    } else {
                        original = FileFilters.loadImage(file, subsampling, (ImageReadParam) ao.getProperties().get("imageReadParam"));
                        original = RotationSupport.adjustOrientation(original, orientation);
                    }
                }
                File attachedImage = ao.getAttachments().get(Attachments.Type.IMAGE);
                // An attached image, when present, replaces the source for image thumbs.
                if (ao.getCategory() == Category.image && attachedImage != null && attachedImage.exists()) original = FileFilters.fastLoadImage(attachedImage, imageDim);
                BufferedImage bi = renderer.processThumbs(original, colorModel, repFile, filterPipeline, thumbsDir);
                OutputFormat format = OutputFormat.ofExtension(IO.extensionOf(thumbFile));
                int qualityPercent = format.getQualityPercent(this);
                // Quality is 0.95 or the format percentage over 100, e.g. 85 gives 0.85.
                FileFilters.saveImage(bi, thumbFile, format, this, (IIOMetadata) metaData, this.highThumbnailCompressionQuality ? 0.95f : (float) qualityPercent / 100f);

                if (metaData != null && orientation != Orientation.normal) try {
                    RotationSupport.setOrientation(1, thumbFile);
                } catch (IOException ioe) {
                    // resetting the orientation tag is best effort
                }
                if (isFolderThumb) {
                    AlbumObjectProperties props = propertiesOf(ao);
                    // The stored hash and representing path let the next run detect a changed
                    // folder thumb.
                    props.put("folderThumbSettingsHash", this.folderThumbSettingsHash);
                    props.put("lastRepresentingObject", rep.getPathFromRoot());
                    try {
                        ViewSupport vs = new ViewSupport(ao);
                        Map<String, Object> vprops = vs.getProperties();
                        vprops.put("lastRepresentingObject", rep.getPathFromRoot());
                        vs.saveProperties();
                    } catch (IllegalArgumentException ex) {
                        // no view properties for this folder
                    }
                    props.save(true);
                }
            }
        } catch (OperationAbortedException ex) {
            throw ex;
        } catch (IOException | XMPException | RuntimeException ex) {
            // Runtime errors are always printed; checked ones only at FINE level. All are reported
            // and the next object is still processed.
            if (ex instanceof RuntimeException) {
                System.out.println("Error processing " + ao + ":");
                ex.printStackTrace(System.err);
            }
            if (MileNix.logger.isLoggable(Level.FINE)) ex.printStackTrace(System.err);
            fireErrorOccured(ex, ao);
        }
    }

    /**
     * Writes the default only when it is non-empty and either overriding is on or no value exists,
     * e.g. existing "A", default "B" and no override keeps "A".
     */
    private void injectCopyrightProperty(String existing, String def, XMPConsumer<String> consumer) throws XMPException {
        if (def.length() > 0 && (this.overrideExistingCopyright || existing == null || existing.length() == 0)) {
            consumer.accept(def);
        }
    }

    /**
     * Decides whether the scaled file was made with other settings. "changes" never reports a
     * change and "all" always does. In smart mode a cached result wins. A scaled file older than
     * the last make compares the album-wide hashes. Otherwise the hash stored in the file's XMP is
     * used, falling back to lastImageSettingsHash when it is absent or unreadable.
     */
    private boolean isImageSettingsChanged(File scaledFile, Boolean lastResult) {
        switch (getMakeMode()) {
            case changes:
                return false;
            case all:
                return true;
        }

        if (lastResult != null) return lastResult;
        // A file older than the last make cannot carry a newer hash, so the album-wide hashes
        // decide.
        if (scaledFile.lastModified() < this.lastMadeDate) return !this.imageSettingsHash.equals(this.lastImageSettingsHash);
        String currentSettingsHash = this.lastImageSettingsHash;
        try {
            String xml = Imaging2.getXmpXml(scaledFile);
            XMPMeta meta = XMPMetaFactory.parseFromString(xml);
            String ns = "http://ns.milenix.net/1.0/";
            String current = meta.getPropertyString(ns, "milenix:imageSettingsHash");
            if (current != null) currentSettingsHash = current;
        } catch (RuntimeException | XMPException | IOException ex) {
            MileNix.logger.log(Level.FINE, "For file: {0}: {1}", new Object[] { scaledFile, ex.toString() }); // log an eventual corrupt image error, but don't do anything about it
        }
        return !this.imageSettingsHash.equals(currentSettingsHash);
    }

    /**
     * Throws IOException when the format is not recognized; the stream is closed in every case.
     */
    ImageInfo getImageInfo(File file) throws IOException {
        ImageInfo ii = new ImageInfo();
        try (FileInputStream fis = new FileInputStream(file)) {
            ii.setCollectComments(true);
            ii.setInput(fis);
            ii.setEncoding(this.textEncoding);
            if (!ii.check()) throw new IOException(Msg.get("engine.unsupportedFileFormatError") + file.getName());
            return ii;
        }
    }

    /**
     * Videos point into the slides directory below the translated parent, or below the link
     * target's parent for internal links, unless originals are included but not copied.
     */
    private Path getOriginalPath(AlbumObject ao) throws IOException {
        VideoProcessor vp = getVideoProcessor();
        // Prompting is re-enabled on every call.
        vp.setAllowPrompting(true); // make sure it is set
        if (vp.isFormatSupported(IO.extensionOf(ao.getFile()))) {
            if (this.copyOriginals || !includeOriginal(ao)) {
                Path base = isLinkInternally(ao) ? ((LinkAlbumObject) ao).getTarget().getPath().getParent() : ao.getParent().getPath();
                return translate(base).resolve(this.slideDirectory).resolve(ao.getWebName());
            }
            // Originals aren't copied, so link directly to the video in the input dir
            return ao.getFile().toPath();
        }

        if (ao.getCategory() == Category.webPage) return translate(ao.getPath()).resolveSibling(IO.baseName(ao.getFile()) + getPageExtension());

        if (this.copyOriginals) return isLinkInternally(ao) ? translate(((LinkAlbumObject) ao).getTarget().getPath()) : translate(ao.getPath());

        return ao.getFile().toPath();
    }

    /**
     * Falls back to meta.properties, drops entries with empty values and returns an empty map when
     * no file exists.
     */
    static Map getFolderProperties(File dir) throws IOException {
        try (Profiler.Sample p = Profiler.profile()) {
            File mapFile = ControlFiles.meta(dir);
            if (!mapFile.exists()) {
                mapFile = new File(dir, "meta.properties");
            }

            if (mapFile.exists()) {
                Map props = IO.readMapFile(mapFile);
                for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    if (((String) e.getValue()).isEmpty()) it.remove();
                }
                return props;
            }
            return new HashMap<>();
        }
    }

    /**
     * Maps an input path to the output tree, e.g. /in/a/b.jpg with /in as image root and /out as
     * output root gives /out/a/b.jpg.
     */
    Path translate(Path path) {
        return this.rootOutputDir.toPath().resolve(rootImageDir.toPath().relativize(path));
    }

    @Unbound
    Includes getIncludes(AlbumObject ao) {
        return new Includes(ao, this);
    }

    boolean isLinkInternally(AlbumObject ao) {
        // The casts are reached only after isInternalLink is true; a missing or excluded target
        // disables internal linking.
        return this.useInternalLinking && ao.isInternalLink() && getSkinProperties().isSupportsInternalLinking()
               && ((LinkAlbumObject) ao).getTarget() != null && !((AlbumObjectImpl) ((LinkAlbumObject) ao).getTarget()).isEffectivelyExcluded();
    }

    /**
     * The folder that icons are copied to: the res folder, or without one the "gifs" folder under
     * base that resPath then names.
     */
    private File iconDir(Path base) {
        File dir = resDir != null ? resDir : base.resolve(GIFS_DIR).toFile();
        dir.mkdirs();
        return dir;
    }

    File addImageLinks(AlbumObject ao, File outputDir, File fromDir) throws IOException {
        return addImageLinks(ao, outputDir, fromDir, ao.getVars());
    }

    File addImageLinks(AlbumObject ao, File outputDir, File fromDir, Scope vars) throws IOException {
        File file = ao.getFile();
        Includes includes = getIncludes(ao);
        Path rel = fromDir.toPath();
        Path base = outputDir.toPath();
        // Slide pages are resolved before a link switches base, so an internal link's slide page
        // stays in this folder's output.
        Path slides = base.resolve(slideDirectory);
        if (isLinkInternally(ao)) {
            // the actual files are in the target's output dir, not this one
            Path translatedTarget = translate(((LinkAlbumObject) ao).getTarget().getPath());
            vars.put("targetPath", IO.webPath(translatedTarget, rel));
            // From here on, thumbs and closeups resolve against the link target's folder, so they
            // must be computed after this switch.
            base = translatedTarget.getParent();
            file = ((LinkFile) file).getTarget();
        }
        Path thumbs = base.resolve(thumbDirectory);
        Path closeups = base.resolve(closeupDirectory);

        String closeupPath = null;
        String originalPath = null;
        String videoPath = null;
        String iconPath = null;
        // Without an output resource directory, icons are looked for in "gifs" under the current
        // base.
        String resPath = resDir != null ? IO.relativePath(resDir, fromDir) : IO.webPath(base.resolve("gifs"), rel);
        String targetURL = null;
        File repFile = ao.getRepresentingImageFile();
        Targets targets = Targets.of(ao);
        File representingFile;
        String thumbPath, imagePath;

// Build the paths of image resources
        if (ao.isFolder()) {
            if (isLinkInternally(ao)) {
                closeupPath = IO.webPath(translate(((LinkAlbumObject) ao).getTarget().getPath()).resolve(getMileNixWeb()), rel);
            } else {
                closeupPath = IO.webPath(base.resolve(ao.getName()).resolve(getMileNixWeb()), rel);
            }
            representingFile = ao.getRepresentingImageFile();
            if (representingFile != null) {
                // A dedicated folder thumbnail lives in this folder's own thumbs directory under
                // the folder's name.
                if (folderThumbDim != null) {
                    thumbPath = imagePath = IO.webPath(thumbs.resolve(getTargetThumbName(file)), rel);
                } else {
                    AlbumObject rep = ao.getRepresentingAlbumObject();
                    if (rep == null) {
                        rep = ao;
                    }
                    targets = Targets.of(rep);
                    // The representing object may live in another folder, so its thumb and closeup
                    // paths are built from that folder's output.
                    base = translate(rep.getPath().getParent());
                    // Resolve links to their target file
                    representingFile = LinkFile.targetOf(representingFile);
                    thumbPath = IO.webPath(base.resolve(thumbDirectory).resolve(targets.thumb), rel);
                    imagePath = IO.webPath(base.resolve(slideDirectory).resolve(targets.closeup), rel);
                }
            } else {
                representingFile = FileFilters.getIconFor(file, this);
                if (representingFile == null) {
                    // A folder with neither a representing image nor an icon cannot be shown.
                    throw new RuntimeException("null representing file for " + file);
                }
                IO.copyFile(representingFile, iconDir(base), false);
                String s = resPath + "/" + representingFile.getName();
                imagePath = s;
                iconPath = s;
                thumbPath = s;
            }
        } else {
            if (!isSupportedImage(file)) {
                String s = IO.webPath(getOriginalPath(ao), rel);
                videoPath = s;
                originalPath = s;
                // Non-image files link straight to the original unless a slide template exists, in
                // which case they get a slide page.
                closeupPath = s;
                if (slideTemplate != null) {
                    closeupPath = IO.webPath(slides.resolve(IO.baseName(file) + pageExtension), rel);
                }
                if (repFile != null && repFile.exists()) {
                    thumbPath = IO.webPath(thumbs.resolve(targets.thumb), rel);
                    imagePath = IO.webPath(closeups.resolve(targets.closeup), rel);
                    representingFile = repFile;
                } else {
                    representingFile = FileFilters.getIconFor(file, this);
                    // Icons are copied only when the factory is producing an album. Otherwise only
                    // the path is built.
                    if (ao.getFactory().isForAlbumMaking()) {
                        IO.copyFile(representingFile, iconDir(base), false);
                    }
                    String s1 = resPath + "/" + representingFile.getName();
                    imagePath = s1;
                    iconPath = s1;
                    thumbPath = s1;
                }
            } else {
                thumbPath = IO.webPath(thumbs.resolve(getTargetThumbName(file)), rel);
                if (repFile != null && repFile.exists()) {
                    representingFile = repFile;
                } else {
                    representingFile = file;
                }
                // The file is a supported image
                boolean hasSlide = slideTemplate != null;
                String scaled = IO.webPath(closeups.resolve(getTargetName(file)), rel);
                String original = IO.webPath(getOriginalPath(ao), rel);
                // When originals are included but scaled closeups are not, the original becomes
                // the displayed image.
                if (includes.original && !includes.closeup) {
                    imagePath = original;
                } else {
                    imagePath = scaled;
                    if (includes.original) {
                        originalPath = original;
                    }
                }
                if (hasSlide) {
                    closeupPath = IO.webPath(slides.resolve(targets.base + pageExtension), rel);
                } else {
                    closeupPath = imagePath;
                }
            }
        }
        if (ao.getCategory() == Category.webLocation) {
            WebLocation wl = new WebLocation(ao.getFile());
            originalPath = null;
            // A web location's URL replaces any closeup or original path.
            closeupPath = targetURL = wl.getURI().toASCIIString();
            vars.put("targetURL", targetURL);
        }
        vars.put("thumbPath", thumbPath);
        if (iconPath != null) {
            vars.put("iconPath", iconPath);
        }
        vars.put("closeupPath", closeupPath);
        vars.put("imagePath", imagePath);
        vars.putNotNull("imageSrcset", ImageRenderer.buildSrcset((List) vars.get("imageRenditions"), imagePath));
        vars.putNotNull("thumbSrcset", ImageRenderer.buildSrcset((List) vars.get("thumbRenditions"), thumbPath));
        {
            File audioClip = ao.getAttachments().get(Attachments.Type.AUDIO);
            if (audioClip != null) {
                vars.put("audioClipPath", IO.webPath(closeups.resolve(audioClip.getName()), rel));
            }
        }
        if (isSupportedImage(file)) {
            // Images show their displayed rendition. Other files show the original, which is null
            // when originals are not included.
            vars.put("contentPath", imagePath);
        } else {
            vars.put("contentPath", originalPath);
        }

        if (ao.getCategory() == Category.webLocation) {
            // This must come after the contentPath set above so the URL wins for web locations.
            vars.put("contentPath", targetURL);
        }

        if (originalPath != null) {
            vars.put("originalPath", originalPath);
        }
        if (videoPath != null & ao.getCategory() == Category.video) {
            vars.put("videoPath", videoPath);
        }

        vars.put("representingFile", representingFile);
        return representingFile;
    }

    /**
     * Returns the mileNix version string.
     * @return the mileNix version
     */
    public String getMileNixVersion() {
        return "39";
    }

    /**
     * Adds the built-in global variables to the given map.
     * @param vars is the map on which the builtin globals are added.
     * @param fullPreparation when set, the total file count may be recounted for updated folders
     */
    @Override
    public void addGlobals(Map vars, boolean fullPreparation) {
        // Kept in step with the value returned by getMileNixVersion.
        vars.put("generator", "mileNix 39");
        vars.put("internalVersion", getInternalVersion());
        vars.put("softwareVersion", new VersionNumber(getInternalVersion()));
        vars.put("skinName", getSkin()); // The skin name
        vars.put("skinVersion", getSkinProperties().getVersion());
        vars.put("styleFile", "styles.css");
        vars.put("skin", skin);
        vars.put("currentYear", Year.now().getValue());
        if (style != null) {
            vars.put("style", style);
        }
        vars.put("maxImageWidth", imageDim.width);
        vars.put("maxImageHeight", imageDim.height);
        vars.put("maxThumbWidth", thumbDim.width);
        vars.put("maxThumbHeight", thumbDim.height);
        Dimension ftd;
        try {
            // An unparsable folder thumbnail size falls back to the regular thumbnail size.
            ftd = parseSize(folderThumbSize);
        } catch (IllegalArgumentException ex) {
            ftd = thumbDim;
        }
        vars.put("maxFolderThumbWidth", ftd.width);
        vars.put("maxFolderThumbHeight", ftd.height);
        vars.put("processFolderThumbs", processFolderThumbs);
        setProcessFolderThumbs(isProcessFolderThumbs());
        vars.put("rows", rows);
        vars.put("cols", cols);

        vars.put("engine", this);
        vars.put("albumEngine", this);
        vars.put("ctx", context);
        // Context must be set before this call. Only the frame may be null.
        vars.put("window", context.getFrame());
        vars.put("context", context);
        vars.put("licenseManager", getLicenseManager());
        vars.put("excludeBacklinks", excludeBacklinks);
        vars.put("homepageAddress", homepageAddress);
        vars.put("homepageLinkText", homepageLinkText);
        if (context.getFrame() != null) {
            vars.put("explorer", context.getFrame().albumExplorer.explorer);
            vars.put("selectedObjects", context.getFrame().albumExplorer.explorer.listSelectedAlbumObjects());
        }
        vars.put("rootFolder", root);
        vars.put("album", album);
        vars.put("application", application);
        vars.put("programDirectory", cfg.progDir.getAbsoluteFile()); // The mileNix deployment folder
        vars.put("skinDirectory", skinDir); // The skin source folder
        vars.put("rootImageDirectory", rootImageDir); // a file
        vars.put("rootOutputDirectory", rootOutputDir); // a file
        vars.put("widgetJavaScript", getWidgetInjectionCode("index", ".", false));
        if (resDir != null) {
            vars.put("resDirectory", resDir);
        }
        if (srcResDir != null) {
            vars.put("skinResDirectory", srcResDir); // Original skin resources folder
        }
        vars.put("currentDate", df.format(new Date()));
        int tf = totalFiles;
        // Recounting is needed only when just updated folders are processed, since totalFiles then
        // covers only part of the album. On an IO error the stored count is kept.
        if (updatedDirsOnly && root != null && fullPreparation) {
            try {
                tf = MileNixUtilities.countCategories(root).getFileCount();
            } catch (IOException e) {
            }
        }
        vars.put("executedNormally", false);
        vars.put("totalAlbumImages", tf);
        // When writeUTF8 is set, textEncoding is ignored in the output.
        vars.put("textEncoding", writeUTF8 ? "UTF-8" : textEncoding);
        // Must run before generatorUrl is built, because it stores the localeObject read there.
        addInternationalTexts(vars);
        vars.put("generatorUrl", MileNixSite.getInstance().getGeneratorUrl((Locale) vars.get("localeObject")));
        if (root != null) {
            AlbumObjectProperties props = root.getProperties();
            String title = (String) props.get("title");
            if (title == null || title.length() == 0) {
                title = root.getName();
            }
            vars.put("albumTitle", title);
            vars.put("albumDescription", root.getComment());
            if (props.containsKey("tags")) {
                vars.put("albumTags", props.get("tags"));
            }
            if (!getLicenseManager().isLicenseValid()) {
                String promotion = (String) props.get("promotion");
                if (promotion != null) {
                    // A promotion the user cancelled is dropped from the saved folder properties,
                    // so a new one can be picked below.
                    Set<String> cancelledPromotions = (Set<String>) MileNix.getGlobal("cancelledPromotions");
                    if (cancelledPromotions != null && cancelledPromotions.contains(promotion)) {
                        props.remove("promotion");
                        props.save(true);
                        promotion = null;
                    }
                }
                if (promotion == null) {
                    // Only change promotions for free albums
                    promotion = MileNixSite.getPromotion();
                    // An empty promotion is not stored.
                    if (promotion.length() > 0) {
                        props.put("promotion", promotion);
                    }
                }
            } else {
                // Licensed albums lose any promotion, though this change is not saved here.
                props.remove("promotion");
            }
        }
        // Order matters: skin variables override built-ins, and user variables override both.
        vars.putAll(skinVariables); // overrides texts, etc
        vars.putAll(userVariables); // overrides everything
        if (!excludeBacklinks) {
            // Put after the overrides, so a user variable cannot suppress the credit text. Only
            // excludeBacklinks does.
            vars.put("creditText", getCreditText().toString());
        }

        // Runs last so a promotion always wins, even over a user-set excludeBacklinks.
        if (root != null && root.getProperties().containsKey("promotion")) { // Promoted albums carry no credit text
            vars.put("excludeBacklinks", true);
            vars.remove("creditText");
        }
    }

    /**
     * Sources are tried in a fixed order: JPEG comment, IPTC caption, EXIF user comment, then EXIF
     * Windows comment or image description. The first non-empty one wins. Returns "" rather than
     * null when nothing is found.
     */
    String readEmbeddedComment(AlbumObject ao) {
        String comment = null;
        if (jpegComment) {
            try {
                ImageInfo ii = getImageInfo(ao.getFile());
                String jpegComment = "";
                int ncomm = ii.getNumberOfComments();
                // Several JPEG comments are joined, e.g. "a" and "b" give "a, b".
                for (int i = 0; i < ncomm; i++) {
                    if (i > 0) {
                        jpegComment += ", ";
                    }
                    jpegComment += ii.getComment(i);
                }
                if (exists(jpegComment) && !isCopyright(jpegComment)) {
                    return jpegComment;
                }
            } catch (IOException e) {
            }
        }
        if (iptcCaption || exifImageDescription || exifUserComment) {
            Metadata metadata = ao.getMetadata().metadata;
            if (metadata != null) {
                if (iptcCaption && metadata.containsDirectoryOfType(IptcDirectory.class)) {
                    Directory directory = metadata.getFirstDirectoryOfType(IptcDirectory.class);
                    StringValue sv = directory.getStringValue(
                            IptcDirectory.TAG_CAPTION);
                    String iptcComment = null;
                    if (sv != null) {
                        // A caption without a declared charset is decoded with the album's text
                        // encoding.
                        iptcComment = sv.getCharset() != null ? sv.toString() : sv.toString(Charset.forName(getTextEncoding()));
                    }
                    if (exists(iptcComment) && !isCopyright(iptcComment)) {
                        return iptcComment;
                    }
                }

                // Extract EXIF meta data:
                if (exifUserComment && metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
                    ExifSubIFDDirectory exifDir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                    ExtendedExifDescriptor desc = new ExtendedExifDescriptor(exifDir);
                    comment = desc.getUserCommentDescription();
                    // Unlike the other sources, the user comment is not filtered for camera
                    // default texts.
                    if (exists(comment)) {
                        return comment;
                    }
                }
                if (exifImageDescription && metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
                    ExifIFD0Directory exifIDF0Dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                    ExifIFD0Descriptor desc = new ExifIFD0Descriptor(exifIDF0Dir);
                    comment = desc.getWindowsCommentDescription();

                    if (!exists(comment)) {
                        // The image description is used only when the Windows comment is empty,
                        // and it is skipped if it is a camera default text.
                        String c = exifIDF0Dir.getString(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION, textEncoding);
                        if (!isCopyright(c)) {
                            comment = c;
                        }
                    }
                    if (exists(comment)) {
                        return comment;
                    }
                }
            }
        }
        return ""; // no comment found
    }

    /**
     * The "language" skin variable picks the locale, except the value "milenix" or no value, which
     * means the default locale.
     */
    private void addInternationalTexts(Map vars) {
        try {
            Locale locale;
            if (skinVariables.containsKey("language") && !"milenix".equalsIgnoreCase((String) skinVariables.get("language"))) {
                locale = new Locale((String) skinVariables.get("language"), "");
            } else {
                locale = Locale.getDefault();
            }
            // Stored before the bundle lookup, so it is set even when no texts are found.
            vars.put("localeObject", locale);
            SmartResourceBundle texts = null;
            try {
                // Texts are looked up in a "texts" subfolder first, then in the skin folder
                // itself.
                texts = SmartResourceBundle.getBundle(new File(skinDir, "texts"), "texts", locale);
            } catch (MissingResourceException ex) {
                texts = SmartResourceBundle.getBundle(skinDir, "texts", locale);
            }
            for (Iterator it = texts.getKeys().iterator(); it.hasNext();) {
                String k = (String) it.next();
                // Each key is exposed as "text.<key>", e.g. key "next" becomes "text.next".
                vars.put("text." + k, texts.getString(k));
            }
            vars.put("texts", texts);
            vars.put("text", texts);
        } catch (MissingResourceException ex) {
            MileNix.logger.fine(ex.toString());
        }
    }

    /**
     * Only prefixes are compared, so a real comment that merely starts like a camera default is
     * also rejected. Null gives false.
     */
    private static boolean isCopyright(String s) {
        // Default texts written by cameras and imaging software, not real comments
        if (s != null && (s.startsWith("ACD Systems Digital Imaging")
                || s.startsWith("LEAD Technologies")
                || s.startsWith("AppleMark")
                || s.startsWith("Intel(R) JPEG Library")
                || s.startsWith("Created with The GIMP")
                || s.startsWith("ASCII")
                || s.startsWith("OLYMPUS DIGITAL CAMERA")
                || s.startsWith("KONICA MINOLTA")
                || s.startsWith("File written by Adobe Photoshop"))) {
            return true;
        }
        return false;
    }

    @Override
    public void registerVariables(File file, File outputDir) throws IOException, ScriptException {
        // Wraps the file in an album object so the object-based overload can do the work.
        AlbumObject ao = getFactory().createInstance(file);
        registerVariables(ao, outputDir, true);
    }

	void registerVariables(final AlbumObject ao, File outputDir, boolean calculateSizes) throws IOException, ScriptException {
		try (Profiler.Sample _s = Profiler.profile()) {
			// Returns early if the object already has variables, so a second call for the same
			// object does nothing and keeps the first scope.
			if (((AlbumObjectImpl)ao).peekVars() != null) {
				return;
			}
			File file = ao.getFile();
			Scope vars = new Scope(globalVariables).name("Album Object");
			// The scope is attached to the object before it is filled; "current" and "local" both
			// refer to this same scope.
			ao.setVars(vars);
			vars.put("currentObject", ao);
			vars.put("current", vars);
			String pageType;
			switch (ao.getCategory()) {
				case folder    : pageType = "index"; break;
				case webPage : pageType = "page" ; break;
				default: pageType = "slide";
			}
			vars.put("pageType", pageType);
			vars.put("fileCategory", ao.getCategory());
			vars.put("local", vars.getMap());
			vars.put("currentFile", file);
			vars.put("comment", ao.getComment());
			vars.put("fileTitle", ao.getTitle());
			String fileName = file.getName();
			VideoProcessor vp = getVideoProcessor();
			// For supported video formats the page links to the original's name when originals are
			// included, otherwise to the name of the converted file in the output folder.
			if (vp.isFormatSupported(file)) {
				if (ao.isIncludeOriginal()) {
					fileName = ao.getName();
				} else {
					fileName = vp.getOutputVideoFile(file, outputDir).getName();
				}
			}
			vars.put("fileName", fileName);
			vars.put("fileDate", new FormattedDate(file.lastModified(), df));
			vars.put("addedDate", new FormattedDate(ao.getWhenAdded(), df));
			vars.put("addedDateRSS", mediaRssDf.format(new Date(ao.getWhenAdded())));
			vars.put("fileDateRSS", mediaRssDf.format(new Date(file.lastModified())));
			vars.put("rating", ao.getRating());
			vars.put("flag", ao.getFlag());
			XmpManager xmp = ao.getXmpManager();
			// Contributors are read only from image XMP data, and a failed read is ignored. The
			// lock is needed because the array overload runs this method for many objects at once
			// on the shared pool.
			if (xmp != null && ao.getCategory() == Category.image) {
				try {
					String from = xmp.getMileNixProperty("from");
					if (from != null) {
						synchronized (this) {
							contributors.add(from);
						}
					}
				} catch (XMPException ex) {}
			}
			if (!ao.isFolder()) {
				vars.put("fileSize", file.length());
				vars.put("label", IO.baseName(fileName));
				FileFilters.FileType ft = FileFilters.getFileType(file);
				if (ft != null) {
					vars.put("typeName", ft.name);
					if (ft.mimeType != null) {
						vars.put("mimeType", ft.mimeType);
					}
				}
			} else {
				vars.put("folder", true);
				vars.put("label", fileName);
			}

			// A web page may carry a ja:ui element whose BeanShell content must evaluate to a
			// class. That class is built with its no-argument constructor and then given the
			// plugin context, the album object and a saved state, depending on the interfaces it
			// implements.
			if (ao.getCategory() == Category.webPage) {
				assertPageUpdated(ao);
				Interpreter i = new Interpreter();
				NameSpace ns = i.getNameSpace();
				ns.importPackage("se.dradedex.milenix");
				ns.importPackage("se.dradedex.util");
				ns.importPackage("se.dradedex.component");
				String doc = IO.readTextFile(LinkFile.getResolvedTarget(ao));
				try {
					Element elem = Elements.getElementByName("ja:ui", doc, false);
					if (elem != null && "ja:ui".equals(elem.getName())) {
						setVars(vars, i);
						Object ret = i.eval(elem.getContent().toString());
						if (ret instanceof Class) {
							JComponent customUI = (JComponent)((Class)ret).getDeclaredConstructor().newInstance();
							if (customUI instanceof MileNixPlugin) {
								((MileNixPlugin)customUI).init(context.getPluginContext());
							}
							if (customUI instanceof EditListener) {
								((EditListener)customUI).setAlbumObject(ao);
							}
							if (customUI instanceof EditListener2) {
								((EditListener2)customUI).saveState();
							}
						} else {
							throw new EvaluationException("Content of ja:ui element not evaluating to a class declaration");
						}
					}
				} catch (EvalError e) {
					// BeanShell errors keep their source file and line. The other failures are
					// wrapped unchecked and then wrapped again below with the file name.
					throw new ScriptException(e.getMessage(), e.getErrorSourceFile(), e.getErrorLineNumber());
				} catch (ReflectiveOperationException | ScriptException | EvaluationException | ElementException ex) {
					throw new RuntimeException("Custum UI scripting error", ex);
				}
			}

			// The result is discarded; the call is made before the properties are copied.
			ao.getRepresentingImageFile();
			addProperties(ao, vars);
			// Relies on addProperties having run. The clip length prefers videoClipLength over
			// videoDuration.
			if (vars.containsKey("videoDuration")) {
				TimeCode videoDuration = (TimeCode)vars.get("videoDuration");
				TimeCode videoClipLength = (TimeCode)vars.get("videoClipLength");
				TimeCode clipLength = videoClipLength != null ? videoClipLength : videoDuration;
				vars.put("clipLength", clipLength.toShortString());
			}
			// Metadata read failures are printed and the object is still processed.
			if (metaData) {
				try {
					addImageInfo(ao, vars);
				} catch (MetadataException | ArrayIndexOutOfBoundsException ex) {
					System.err.println(ex);
				}
			}

			// If the orientation cannot be read, "orientation" is left unset and the sizes below
			// are worked out as for normal orientation.
			Orientation orientation;
			try {
				orientation = ao.getOrientation();
				vars.put("orientation", orientation);
			} catch (ArrayIndexOutOfBoundsException ex) {
				System.err.println("For file " + ao);
				ex.printStackTrace(System.err);
				orientation = Orientation.normal;
			}
			// Runs after addProperties, so a user variable replaces a property with the same key.
			addUserVariables(ao, vars);
			if (calculateSizes) {
				addFilteredImageSizes(ao, orientation);
			}

			addImageLinks(ao, outputDir, outputDir);

			// Size and format come from the representing object, such as a folder's thumbnail
			// source, or from the object itself if it has none.
			AlbumObject rep1 = ao.getRepresentingAlbumObject();
			if (rep1 == null) {
				rep1 = ao;
			}
			FileFilters.BasicImageInfo info = rep1.getImageInfo();
			int originalWidth = info.width;
			int originalHeight = info.height;

			vars.put("formatName", info.formatName);
			vars.put("originalWidth", originalWidth);
			vars.put("originalHeight", originalHeight);

			if (vars.containsKey("mostphotosImageId")) {
				// The site URL pattern gets the image id as argument {0}.
				vars.put("buyImageUrl", MessageFormat.format(MileNixSite.getInstance().getBuyImageUrl(), vars.get("mostphotosImageId").toString()));
			}
		} catch (RuntimeException ex) {
			// Only unchecked exceptions gain the file name; IOException and ScriptException pass
			// through unchanged.
			throw new RuntimeException("Error processing " + ao.getFile(), ex);
		}
	}

	private void addProperties(AlbumObject ao, Scope vars) {
		AlbumObjectProperties properties = ao.getProperties();
		File file = ao.getFile();
		for (String key: properties.keySet()) {
			vars.put(key, properties.get(key));
		}
		// Folders expose their comment as "description" only when the skin does not keep a
		// separate description.
		if (ao.isFolder() && !getSkinProperties().isSeparateDescription()) {
			vars.put("description", ao.getComment());
		}
		String title = ao.getTitle();
		vars.put("title", title);
		vars.put(ao.isFolder() ? "folderTitle" : "fileTitle", title);
		// "title" falls back to the file name when empty, for example "beach.jpg" becomes "beach"
		// for a file but stays "beach.jpg" for a folder. "fileTitle" and "folderTitle" keep the
		// raw value, which may be null or empty.
		if (title == null || title.length() <= 0) {
			vars.put("title", ao.isFolder() ? file.getName() : IO.baseName(file.getName()));
		}
	}

	private void addUserVariables(AlbumObject ao, Scope vars) {
		AlbumObjectProperties props = ao.getProperties();
		Map userVars = (Map)props.get("userVariables");
		if (userVars != null) {
			// With a slide model, user variable values are converted to the model's data types
			// before they are copied.
			if (slideModel != null) {
				setDataTypes(userVars, slideModel, false);
			}
			vars.putAll(userVars);
		}
	}

	/**
	 * Runs in parallel. Objects that fail with I/O or script errors are collected and reported,
	 * and the rest go on; any other runtime exception escapes.
	 */
	private Collection<AlbumObject> registerVariables(AlbumObject[] objects, final File outputDir) {
		final Collection<AlbumObject> errorObjects = new ArrayList<>();
		bigPool.process(Arrays.asList(objects),
				stream -> {
					stream.forEach(ao -> {
						try {
							registerVariables(ao, outputDir, true);
						} catch (UncheckedIOException | IOException | ScriptException t) {
							t.printStackTrace(System.err);
							// The list is a plain ArrayList shared by the pool's threads.
							synchronized (errorObjects) {
								errorObjects.add(ao);
							}
							fireErrorOccured(t, ao);
						}
					});
				});
		return errorObjects;
	}

	public void processScript(File f) throws IOException, ScriptException {
		// The global scope is created on first use and then reused by later calls.
		if (globalVariables == null) {
			globalVariables = new Scope();
			addGlobals(globalVariables, false);
		}
		processScript(f, globalVariables);
	}

	public void processScript(File f, Bindings vars) throws IOException, ScriptException {
		if (f.exists()) {
			String content;
			ScriptLanguage lang = ScriptLanguage.extensionOf(IO.extensionOf(f));
			ScriptEngine scriptEngine = null;
			try {
				if (scriptEnginePool == null) {
					initInterpreter();
				}
				scriptEngine = scriptEnginePool.get(lang);
				if (scriptEngine == null) {
					throw new RuntimeException("AAAAA it's null");
				}
				// The file name is pushed so script errors can name the file. The pop in finally
				// runs only if an engine was obtained.
				ScriptExceptions.pushFileName(f, scriptEngine);
				// No cache for beanshell
				if (scriptEngine instanceof Compilable && !(scriptEngine instanceof BshScriptEngine)) {
					Pair<Long, javax.script.CompiledScript> cached = compiledScriptCache.get(f);
					javax.script.CompiledScript cs;
					// A cache entry is reused only while the file has not been modified after it
					// was compiled.
					if (cached != null && cached.getKey() >= f.lastModified()) {
						cs = cached.getValue();
						if (MileNix.logger.isLoggable(Level.FINER))
							System.out.println("Cache hit for " + f);
					} else {
						content = IO.readTextFile(f);
						if (MileNix.logger.isLoggable(Level.FINE))
							System.out.println("Compiling " + f);
						try (Profiler.Sample _s = Profiler.profile("Compiling script")) {
							cs = ((Compilable) scriptEngine).compile(content);
						}
						compiledScriptCache.put(f, new Pair<>(f.lastModified(), cs));
					}
					processExpression(cs, vars, scriptEngine);
				} else {
					content = IO.readTextFile(f);
					processExpression(content, vars, scriptEngine);
				}
			} catch (ScriptException ex) {
				// The script exception is rebuilt with the file and line number.
				throw se.dradedex.util.ScriptException.of(ex, f, ex.getLineNumber());
			} finally {
				if (scriptEngine != null) {
					ScriptExceptions.popFileName(scriptEngine);
				}
			}
		}
	}

	@Deprecated
	public void processBeanShellFile(File f) throws ElementException, IOException {
		processBeanShellFile(f, globalVariables);
	}

	@Deprecated
	void processBeanShellFile(File f, Scope vars) throws ElementException, IOException {
		if (f.exists()) {
			String content = IO.readTextFile(f);
			ScriptEngine scriptEngine = scriptEnginePool.get(ScriptLanguage.BEANSHELL);
			try {
				ScriptExceptions.pushFileName(f, scriptEngine);
				processExpression(content, vars, scriptEngine);
			} catch (ScriptException ex) {
				throw new ElementException(ex);
			} finally {
				ScriptExceptions.popFileName(scriptEngine);
			}
		}
	}

	Object processExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
		return processExpression(expr, evaluator.getScope(), scriptEngine);
	}

	Object processExpression(String expr, Bindings vars, ScriptEngine scriptEngine) throws ScriptException {
		setVars(vars, scriptEngine);
		return doProcessExpression(expr, scriptEngine);
	}

	Object doProcessExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
		try {
			try (Profiler.Sample _s = Profiler.profile("Process expression")) {
				if (MileNix.logger.isLoggable(Level.FINEST)) {
					System.out.println("-------------------------");
					System.out.println("Evaluating expression: ");
					System.out.println(expr);
					System.out.println("-------------------------");
				}
				return scriptEngine.eval(expr);
			}
		} catch (ScriptException ex) {
			// An abort raised inside the script is unwrapped so callers see the abort itself, not
			// a script error.
			if (ex.getCause() instanceof OperationAbortedException) {
				throw (OperationAbortedException)ex.getCause();
			}
			throw ex;
		} catch (RuntimeException ex) {
			System.err.println("Encountering " + ex + " when evaluating: " + expr);
			throw ex;
		}
	}

	private Object processExpression(javax.script.CompiledScript script, Bindings vars, ScriptEngine scriptEngine) throws ScriptException {
		try {
			try (Profiler.Sample _s = Profiler.profile("Process compiled expression")) {
				setVars(vars, scriptEngine);
				Object ret = script.eval();
				return ret;
			}
		} catch (ScriptException ex) {
			if (ex.getCause() instanceof OperationAbortedException) {
				throw (OperationAbortedException)ex.getCause();
			}
			throw ex;
		} catch (RuntimeException ex) {
			System.err.println("Encountering " + ex + " when evaluating: " + script);
			throw ex;
		}
	}

	@Deprecated
	public int countFiles(File dir) throws IOException {
		return countFiles(dir, new LinkedHashSet<File>());
	}

	/**
	 * visited holds only the current chain of folders, with links resolved, in order for the error
	 * message. A folder reached through two separate branches is counted twice; only a folder that
	 * contains itself is an error.
	 */
	private int countFiles(File dir, LinkedHashSet<File> visited) throws IOException {
		int counter = 0;
		dir = LinkFile.targetOf(dir);
		if (visited.contains(dir)) {
			throw new CircularFolderReferenceException(dir, visited);
		}
		visited.add(dir);
		FileCollection fc = new FileCollection(this, dir);
		Collection<File> filesDirs = fc.listFiles(new AlbumFileFilter(this));
		// A folder that cannot be listed counts as zero files.
		if (filesDirs == null) {
			visited.remove(dir);
			return 0;
		}
		for (File filesDir: filesDirs) {
			if (filesDir.isDirectory()) {
				if (subdirs) {
					counter += countFiles(filesDir, visited);
				}
			} else {
				counter ++;
			}
		}
		visited.remove(dir);
		return counter;
	}

	private long countTotalFiles(AlbumObject folder, File outputDir) throws IOException {
		try (Profiler.Sample _s = Profiler.profile()) {
			// When the whole tree is rebuilt, every object is counted in parallel and in no set
			// order. Web pages are skipped, an excluded object counts only if it is its parent's
			// representing object, and folders count only when folder thumbnails are made.
			if (subdirs && !updatedDirsOnly) {
				TreeCollection tc = new TreeCollection(folder, EnumSet.of(IncludeOption.EXCLUDED_FILES, IncludeOption.HIDDEN));
				tc.ordered(false);
				return (Long) bigPool.process(tc,
						stream -> stream
								.filter(ao -> Category.webPage != ao.getCategory())
								.filter(ao -> ao.isIncluded() || ao.getParent().getRepresentingAlbumObject() == ao)
								.filter(ao -> !ao.isFolder() || folderThumbDim != null)
								.count());
			}
			// Otherwise the tree is walked and folders that don't need processing are skipped.
			return countTotalFiles(folder, outputDir, new LinkedHashSet<File>());
		}
	}

	/**
	 * Count the total number of files to process below the given folder.
	 */
	private int countTotalFiles(AlbumObject folder, File outputDir, LinkedHashSet<File> visited) throws IOException {
		int counter = 0;
		if (visited.contains(folder.getFile())) {
			throw new CircularFolderReferenceException(folder.getFile(), visited);
		}
		visited.add(folder.getFile());
		for (AlbumObject ao: folder.getChildren(false)) {
			Category cat = ao.getCategory();
			if (cat == Category.webPage) {
				continue;
			}
			if (!ao.isIncluded() && ao.getParent().getRepresentingAlbumObject() != ao) {
				continue;
			}
			if (ao.isFolder()) {
				File outputSubDir = new File(outputDir, ao.getName());
				if (subdirs) {
					if (needsToProcessDir(ao, outputSubDir)) {
						counter += countTotalFiles(ao, outputSubDir, visited);
					}
				}
				// Each folder adds one item when folder thumbnails are made.
				if (folderThumbDim != null) {
					counter++;
				}
			} else {
				counter++;
			}
		}
		visited.remove(folder.getFile());
		return counter;
	}

	void quickInit() throws IOException, OperationAbortedException, ScriptException {
		prepareMakeAlbum(false, false);
	}

	public void init() throws IOException, OperationAbortedException, ScriptException {
		prepareMakeAlbum(false);
	}

	@Unbound
	public boolean isDirty() {
		// isDirty runs init first. A project with no saved settings always counts as dirty.
		try {
			init();
		} catch (IOException | ScriptException | OperationAbortedException ex) {
			throw new RuntimeException(ex);
		}
		ProjectSettings last = (ProjectSettings)root.getProperties().get("projectSettings");
		if (last == null) {
			return true;
		}
		return !new ProjectSettings(this).unionEquals(last);
	}

	@Override
	public MakeResult makeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
		return makeAlbum(false);
	}

	@Override
	public MakeResult smartMakeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
		return makeAlbum(true);
	}

	AlbumObjectProperties getProjectProperties() {
		// Settings are read from the project's root folder when one is set, else from the album
		// root.
		if (currentProject != null && currentProject.getRootFolder() != null) {
			return currentProject.getRootFolder().getProperties();
		}
		return root.getProperties();
	}

	private boolean isSkinOrStyleChanged() {
		AlbumObjectProperties props = getProjectProperties();
		ProjectSettings settings = (ProjectSettings)props.get("projectSettings");
		if (settings != null) {
			// Without saved settings this reports no change.
			return !skin.equals(settings.main.get("skin")) ||
					!style.equals(settings.main.get("style"));
		}
		return false;
	}

	private boolean isNoLongerIncludeOriginals() {
		AlbumObjectProperties props = getProjectProperties();
		ProjectSettings settings = (ProjectSettings)props.get("projectSettings");
		if (settings != null) {
			// True only when originals were included last time and are now turned off.
			return   "true".equals(settings.main.get("includeOriginals")) && !isIncludeOriginals();
		}
		return false;
	}

    /**
     * Builds the whole album and repeats the full pass whenever an OperationRestartedException is
     * thrown. The thread pool is shut down after every pass, so isMakingAlbum() reports false
     * between and after passes.
     */
    private MakeResult makeAlbum(boolean smart) throws IllegalArgumentException, IOException,
            OperationAbortedException, ElementException, ScriptException {
        Profiler.getInstance().reset();
        stopwatch.reset();
        stopwatch.start();
        smartMake = smart;

        boolean restart = false;
        boolean imageSettingsChanged = false;

        do {
            restart = false;
            try {
                ProjectSettings projectSettings = new ProjectSettings(this);

                scriptLanguage = resolveScriptLanguage(
                        resolveScriptFile(skinDir, "init"));

                if (onMakeStarted != null) {
                    onMakeStarted.run();
                }

                this.prepareMakeAlbum(true);

                Tracer.getInstance().trace("make album", "skin:" + getSkin(), "style:" + getStyle());

                AlbumObjectProperties lastProps = getProjectProperties();
                lastProps.reload();
                // 0 when the project has never been made.
                lastMadeDate = lastProps.get("lastMadeDate", Long.valueOf(0)).longValue();

                imageSettingsHash = getImageSettingsHash(EnumSet.of(ImageCategory.ALL, ImageCategory.CLOSEUP,
                        ImageCategory.THUMBNAIL));
                lastImageSettingsHash = lastProps.get("imageSettingsHash", "");

                folderThumbSettingsHash = getImageSettingsHash(EnumSet.of(ImageCategory.FOLDER_THUMB));

                lastVideoSettingsHash = lastProps.get("videoSettingsHash", "");
                videoSettingsHash = getVideoProcessor().getVideoSettingsHash();

                // Folder thumbnail settings are hashed separately and do not count here, so
                // changing only them never forces a full make.
                imageSettingsChanged = !imageSettingsHash.equals(lastImageSettingsHash);
                boolean forcedMakeAll = false;

                // A smart make appends only when the image settings are unchanged. Otherwise it
                // rebuilds everything.
                if (smart || !isAppendImages()) {
                    // Save the properties to disk right away
                    lastProps.put("imageLinking", getImageLinking());
                    // Saved at once so imageLinking is stored even if the make fails later.
                    lastProps.save(true);

                    if (smart) {
                        if (imageSettingsChanged) {
                            setAppendImages(false);
                            forcedMakeAll = true;
                        } else {
                            setAppendImages(true);
                        }
                    }
                }
                // Warns only for projects above 100 files whose output folder already holds at
                // least 10 entries. limit(10) stops the scan after ten entries.
                if (totalFiles > 100 && Config.getConfig().isShowWarnings()) {
                    ProjectSettings lastProjectSettings = (ProjectSettings) lastProps.get("projectSettings");
                    if ((forcedMakeAll || (smart && !lastProjectSettings.imageRelated().equals(projectSettings.imageRelated()))) &&
                            rootOutputDir.exists() && new FileTreeCollection(rootOutputDir).stream().limit(10).count() == 10) {
                        fireRequestConfirmation(Msg.get("ui.lengthyMakeAllWarning", totalFiles));
                    }
                }

                fireAlbumMakingStarted(isAppendImages());

                boolean slideFiltersApplied = false;
                // Stages 1 to 3 are the ALL and CLOSEUP categories, i.e. filters that alter slide
                // images. Those effects do not apply when images link to the originals.
                for (JAFilterNode fn : filters) {
                    switch (fn.getStage()) {
                        case 1:
                        case 2:
                        case 3:
                            slideFiltersApplied = true;
                            break;
                    }
                }
                if (slideFiltersApplied && "LinkOriginals".equals(getImageLinking())) {
                    fireWarning(Msg.get("ui.effectsIgnoredWarning"));
                }

                if (currentProject != null) {
                    System.out.println("\n" + Msg.get("ui.makingAlbumStarted", currentProject.getName(),
                            isAppendImages() ? Msg.get("ui.changes") : Msg.get("ui.all")));
                }

                // Remember a changed transformer
                if (!lastProps.get("transformer", MirrorTransformer.instance)
                        .equals(lastProps.get("lastTransformer", MirrorTransformer.instance))) {
                    // With no explicit transformer the default is MirrorTransformer, so
                    // lastTransformer is dropped rather than stored.
                    if (!lastProps.containsKey("transformer")) {
                        lastProps.remove("lastTransformer");
                    } else {
                        lastProps.put("lastTransformer", lastProps.get("transformer"));
                    }

                    // Save immediately
                    lastProps.save(true);
                }

                // Special handling of frameset skins
                File framesetFile = new File(skinDir, "frameset.htt");
                // For frameset skins the index page gets a suffix, for example "index" becomes
                // "index-frame", while the frameset takes the plain name. The finally block
                // restores it, so repeated makes never pile up suffixes.
                if (framesetFile.exists()) {
                    frames = true;
                    framesetPageName = indexPageName;
                    indexPageName += "-frame";
                }

                try {
                    // Create the AST for both templates
                    indexAST = new AST(this, indexTemplate.toSection(globalVariables));
                    if (slideTemplate != null) {
                        slideAST = new AST(this, slideTemplate.toSection(globalVariables));
                    }

                    makeAlbumForFolder(root, rootOutputDir, 0);

                    if (getJSONMaker() != null && getSkinProperties().isMakeDeepJSONData()) {
                        getJSONMaker().makeDeepJSONData(getOutputDir());
                    }

                    if (cfg.isIncludeLifeboatFile()) {
                        File lifeboatFile = new File(getOutputDir(), "lifeboat.zip");
                        FileOutputStream fos = new FileOutputStream(lifeboatFile);
                        fireStatus(Msg.get("ui.creatingLifeboat") + "...");
                        RecoveryTool.createLifeboat(context, this, root, fos);
                    }

                    // This is set only after every step has completed. globalVariables is rebuilt
                    // on each preparation, so an exception leaves it unset, and the finally block
                    // then skips saving the settings.
                    globalVariables.put("executedNormally", true);

                    stopwatch.stop();
                    if (currentProject != null) {
                        System.out.println(Msg.get("ui.makingAlbumDone", currentProject.getName(), stopwatch));
                    }
                } finally {
                    // Restore skins that use frame pages
                    if (frames) {
                        frames = false;
                        indexPageName = framesetPageName;
                        framesetPageName = null;
                    }

                    // Execute the skin's finally script if any
                    processScript(resolveScriptFile(skinDir, "finally"), globalVariables);

                    // Execute the system finally script
                    processScript(resolveScriptFile(cfg.progDir, "system/finally"), globalVariables);

                    // Remember the current settings if the run was successful
                    lastProps.reload();
                    if (Objects.equals(Boolean.TRUE, globalVariables.get("executedNormally"))) {
                        // The image hash is recorded only after a full make. An append make leaves
                        // the old hash in place, so the changed settings are still detected next
                        // time.
                        if (!isAppendImages()) {
                            lastProps.put("imageSettingsHash", imageSettingsHash);
                        }
                        lastProps.put("projectSettings", projectSettings);
                        lastProps.put("folderThumbSettingsHash", folderThumbSettingsHash);
                        lastProps.put("videoSettingsHash", videoSettingsHash);
                        long now = new Date().getTime();
                        // The creation date is written once and never overwritten by later makes.
                        if (!lastProps.containsKey("createdDate")) {
                            lastProps.put("createdDate", now);
                        }
                        lastProps.put("lastMadeDate", now);
                        if (!contributors.isEmpty()) {
                            lastProps.put("contributors", contributors);
                        } else {
                            lastProps.remove("contributors");
                        }
                        lastProps.save(true);
                    }

                    // Clear any reference links that might prevent garbage
                    // collection
                    root = null;
                    // Cleared after every make, whether it succeeded or not.
                    chainedObjects = null;
                    currentObjects = null;
                    reallyAllObjects = null;
                    evaluator = null;
                    indexVariables = null;
                    fireAlbumMakingDone(Objects.equals(Boolean.TRUE, globalVariables.get("executedNormally")));
                }
            } catch (OperationRestartedException ex) {
                restart = true;
            } finally {
                if (threadPool != null) {
                    threadPool.shutdown();
                    threadPool = null;
                }
            }
        } while (restart);
        // The flag is true only when no images were processed, the make appended, and the image
        // settings hash differed from the stored one. A smart make never yields true, because
        // changed settings turn appending off.
        if (imagesProcessed) {
            return new MakeResult(false);
        } else {
            return new MakeResult(isAppendImages() && imageSettingsChanged);
        }
    }

    @Unbound
    public boolean isMakingAlbum() {
        return threadPool != null && !threadPool.isShutdown();
    }

    /**
     * Replaces each view object in its parent's children with a VirtualFolder filled by the view's
     * transformer, keeping the same position. The view is removed before transforming, so a view
     * that fails or yields no children leaves no entry at all.
     */
    private void makeViews(AlbumObject root) {
        try (Profiler.Sample _s = Profiler.profile("Make views")) {
            root.getDescendants().stream()
                    .filter(ao -> ao instanceof ViewAlbumObject)
                    .forEach(ao -> {
                        View view = ((ViewAlbumObject) ao).getView();
                        fireStatus(Msg.get("ui.preparingName", view.getName()));
                        Transformer transformer = view.getTransformer();
                        VirtualFolder viewFolder = new VirtualFolder(ao.getFile(), ao.getParent(), ao.getFactory());
                        List<AlbumObject> children = ao.getParent().getChildren();
                        int index = children.indexOf(ao);
                        children.remove(index);
                        try {
                            transformer.transform(((ViewAlbumObject) ao).getViewSource(), viewFolder);
                            viewFolder.reorderAll();
                            if (!viewFolder.getChildren().isEmpty()) {
                                children.add(index, viewFolder);
                            }
                        } catch (ObjectException ex) {
                            fireErrorOccured(ex, ao);
                        } catch (Exception ex) {
                            fireErrorOccured(ex, ao);
                        }
                    });
        }
    }

    private void prepareMakeAlbum(boolean fullPreparation)
            throws IllegalArgumentException, IOException, OperationAbortedException, ScriptException {
        prepareMakeAlbum(fullPreparation, true);
    }

    /**
     * With fullPreparation false this returns right after adding globals. No thread pool,
     * templates, scripts or output folders are set up in that case.
     */
    private void prepareMakeAlbum(boolean fullPreparation, boolean initInterpreter)
            throws IllegalArgumentException, IOException, OperationAbortedException, ScriptException {
        // Check initial settings
        // A partial preparation may go without an image directory.
        myAssert(directory != null && (directory.length() > 0 || !fullPreparation), Msg.get("engine.missingDirectoryError"));
        myAssert(outputDirectory != null, Msg.get("engine.missingOutputDirectoryError"));
        myAssert(thumbSize != null, Msg.get("engine.missingThumbSizeError"));
        myAssert(imageSize != null, Msg.get("engine.missingImageSizeError"));

        rootOutputDir = null;
        // rootOutputDir stays null for a partial preparation with an empty directory.
        if ((directory != null && directory.length() > 0) || fullPreparation) {
            if (!rootImageDir.isDirectory()) {
                throw new NotADirectoryException(Msg.get("engine.notADirectoryError"), rootImageDir);
            }
            rootOutputDir = this.getOutputDir();
        }
        skinProperties = new SkinProperties(skinDir);

        // Initialize
        astCache = new ASTCache();
        jsonMaker = null;
        album = new PrintSafeHashMap();
        if (dateFormat != null && !dateFormat.isEmpty()) {
            df = new SafeSimpleDateFormat(dateFormat);
        } else {
            df = new SafeSimpleDateFormat();
        }
        factory = null;
        factory = getFactory();
        factory.setCached(true);
        factory.setForAlbumMaking(true);
        root = factory.createInstance(rootImageDir);
        if (initInterpreter) {
            initInterpreter();
        }
        globalVariables = new Scope().name("Globals");
        srcResDir = new File(skinDir, "res");
        if (srcResDir.exists()) {
            resDir = new File(rootOutputDir, resourceDirectory);
        }

        if (!fullPreparation) {
            addGlobals(globalVariables, fullPreparation);
            return;
        }
        evaluator = new ASTEvaluator(this, globalVariables);
        addGlobals(globalVariables, false);
        // Add useful albumEngine variables to globals
        globalVariables.put("engine", this);
        globalVariables.put("albumEngine", this);
        globalVariables.put("ctx", context);
        globalVariables.put("window", context.getFrame());
        globalVariables.put("context", context);
        globalVariables.put("factory", getFactory());
        globalVariables.put("root", root);

        makeViews(root);

        processScript(resolveScriptFile(skinDir, "earlyinit"), globalVariables);

        // Make sure this is after views have been made and
        // transformed.
        setThemeImageProcessor(null);

        if (!getLicenseManager().isLicenseValid()) {
            if (context.getFrame() == null) {
                System.out.println("*** " + Msg.get("ui.unlicensed") + " ***");
            }
            // Without a valid license the album is cut down to 24 objects.
            LimitTransformer lt = new LimitTransformer(24);
            root = lt.transform(root);
            if (lt.isLimited()) {
                if (context.getFrame() == null) {
                    System.err.println("*** " + Msg.get("ui.sizeLimitExceeded") + " ***");
                    System.err.println(Msg.get("ui.sizeLimitExceededInfo", 24));
                } else {
                    FreeVersionDialogs fd = new FreeVersionDialogs(context);
                    fd.showOnMake();
                }
            }
        }

        if (!rootOutputDir.exists()) {
            IO.createDirectories(rootOutputDir.toPath());
        }

        // Create or empty the res directory
        srcResDir = new File(skinDir, "res");
        if (!srcResDir.exists()) {
            resDir = null;
            // When the skin has no res folder, resources come from "gifs" and nothing is copied to
            // an output res folder.
            srcResDir = new File(skinDir, "gifs");
        } else {
            resDir = new File(rootOutputDir, resourceDirectory);

            // && binds tighter than ||. The folder is emptied either when it exists and the skin
            // sets cleanResFolder, or when clean output is on and the skin or style changed.
            if (resDir.exists() && getSkinProperties().isSet("cleanResFolder")
                    || cfg.isCleanOutputFiles() && isSkinOrStyleChanged()) {
                try (Profiler.Sample _s = Profiler.profile("Emptying res folder")) {
                    IO.emptyDir(resDir);
                }
            } else {
                IO.createDirectories(resDir.toPath());
            }
        }

        if (isNoLongerIncludeOriginals()) {
            System.out.println(Msg.get("ui.deletingStaleOriginals"));
            AlbumSynchronizer as = new AlbumSynchronizer(this);
            Work.on(new AlbumObject[]{root}).titled(Msg.get("ui.deletingStaleOriginals"))
                    .filter(ao -> !ao.isFolder() && !ao.isIncludeOriginal())
                    .forEach(ao -> as.deleteOriginal(ao));
        }

        fireStatus(Msg.get("ui.initializing") + "...");

        processedFiles.set(0);
        // Progress counters are reset together: processedFiles counts up towards totalFiles.
        totalFiles = (int) countTotalFiles(root, rootOutputDir);
        pageNamer = new StandardPageNamer(this);
        fileNamer = new StandardFileNamer();

        // Load AST templates
        indexTemplate = new Template(new File(skinDir, "index.htt"));
        File slideTemplateFile = new File(skinDir, "slide.htt");
        // A missing or zero-length slide.htt, or slides turned off, means no slide pages.
        if (slides && slideTemplateFile.exists() && slideTemplateFile.length() > 0) {
            slideTemplate = new Template(slideTemplateFile);
        } else {
            slideTemplate = null;
        }

        // Store some useful variables in globals
        addGlobals(globalVariables, fullPreparation);

        // Should be null here
        setUsing(null);

        contributors = new HashSet<>();

        try (Profiler.Sample _s = Profiler.profile("init")) {
            // Execute the system init script
            processScript(resolveScriptFile(cfg.progDir, "system/init"), globalVariables);

            // Execute the skin's lib scripts
            for (File f : resolveScriptFiles(new File(skinDir, "lib"))) {
                processScript(f, globalVariables);
            }

            // Execute the skin's init script
            processScript(resolveScriptFile(skinDir, "init"), globalVariables);
        }

        // The previous pool is shut down before it is replaced, so its threads do not linger.
        if (threadPool != null) {
            threadPool.shutdown();
        }
        threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));

        // Always reset VideoProcessor settings
        VideoProcessor.setEnabled(true);
        getVideoProcessor().resetAbortedState();

        imagesProcessed = false;
    }

    /**
     * Needs the album's albumURL property and throws an IOException without it. Uses the skin's
     * embed.htt if it exists, otherwise the system one.
     */
    String makeEmbedCode() throws IOException, ScriptException, ParameterException, ElementException {
        prepareMakeAlbum(false);
        if (threadPool != null) {
            threadPool.shutdown();
        }
        try {
            threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));

            AlbumObject[] allObjects = excludeHidden(toArray(root.getChildren()));
            AlbumObject[] objects = excludeCategory(allObjects, Category.folder);
            // When subfolders and directories are both excluded, folders are dropped from the
            // files list too.
            if (!subdirs && !includeDirectories) {
                allObjects = objects;
            }

            // Objects that failed registration are removed from both arrays before rendering.
            Collection<AlbumObject> errorObjects = registerVariables(allObjects, rootOutputDir);
            allObjects = excludeErrors(allObjects, errorObjects);
            objects = excludeErrors(objects, errorObjects);
            currentObjects = allObjects;

            String albumURL = (String) root.getProperties().get("albumURL");
            if (albumURL == null) {
                throw new IOException("Album not yet uploaded");
            }
            Scope embedVars = new Scope(globalVariables).name("Embed");
            embedVars.put("albumWidth", Integer.valueOf(albumWidth));
            embedVars.put("albumHeight", Integer.valueOf(albumHeight));
            embedVars.put("albumURL", IO.urlEncode(albumURL));
            embedVars.put("files", toFileArray(allObjects));
            // Counts only non-folder objects.
            embedVars.put("totalImages", Integer.valueOf(objects.length));
            embedVars.put("currentDate", df.format(new Date()));
            File embedFile = new File(skinDir, "embed.htt");
            if (!embedFile.exists()) {
                embedFile = new File(cfg.progDir, "system/embed.htt");
            }
            evaluator = new ASTEvaluator(this, embedVars);
            String ret = new AST(this, new Template(embedFile).toSection(embedVars)).eval(evaluator, embedVars);
            return ret;
        } finally {
            threadPool.shutdown();
        }
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Returning false once ALLBITS is set tells the image producer that no more updates are
        // needed.
        if ((infoflags & ImageObserver.ALLBITS) != 0) {
            return false;
        }
        return true;
    }

	/**
	 * Creates the scope holding the variables used on the index pages of a folder.
	 * 
	 * @param folder the folder to create variables for
	 * @param outputDir the output directory of the folder
	 * @param visibleObjects the objects that will appear on the index pages
	 * @param objects all objects of the folder
	 * @param level the depth of the folder in the album
	 * @return the folder variables
	 */
	private Scope createFolderVars(AlbumObject folder, File outputDir,
			AlbumObject[] visibleObjects, AlbumObject[] objects, int level) {

		Scope vars = new Scope(globalVariables).name("FolderVars");
		File imageDir = folder.getFile();
		String absolutePath;

		imagesPerIndex = rows * cols;
		// Zero rows means no row limit. 999 rows per page puts every item on one page in practice,
		// e.g. 5994 items with 6 columns.
		if (rows == 0) imagesPerIndex = 999 * cols;

		// A partial last page counts as a page, e.g. 25 items at 24 per page give 2 pages. An
		// empty folder gives 0, which is raised to 1 so first and last page names still exist.
		int totalIndexes = (int) Math.ceil((double) visibleObjects.length / imagesPerIndex);
		if (totalIndexes == 0) totalIndexes = 1;

		addProperties(folder, vars);

		vars.put("level", level);
		vars.put("imageDirectory", imageDir);
		vars.put("currentFolder", folder);
		vars.put("currentObject", folder);
		vars.put("parentImageDirectory", folder.getParent() != null ? folder.getParent() : null);
		vars.put("outputDirectory", outputDir);
		vars.put("firstIndexPage", encode(pageNamer.getIndexName(imageDir, 0)));
		vars.put("lastIndexPage",
				encode(pageNamer.getIndexName(imageDir, totalIndexes - 1)));
		vars.put("files", toFileArray(visibleObjects));
		vars.put("currentObjects", currentObjects);
		vars.put("fileVariables", fileVariables);
		vars.put("totalImages", objects.length);
		vars.put("currentDate", df.format(new Date()));
		vars.put("pageType", "index");
		vars.put("children", new Paginator(this, Arrays.asList(reallyAllObjects)));
		Locale locale = (Locale) vars.get("localeObject");
		if (locale != null) vars.put("language", locale.getLanguage());

		absolutePath = "";
		if ((albumAddress.length() > 0) || root.getProperties().containsKey("albumURL")) {
			absolutePath = albumAddress;
			if (absolutePath.length() == 0) absolutePath = root.getProperties().get("albumURL", "");
			if (absolutePath.length() > 0) {
				if (!absolutePath.trim().toLowerCase().startsWith("http"))
					absolutePath = "http://" + absolutePath;
				absolutePath = IO.combinePaths(absolutePath, folder.getPathFromRoot());
				absolutePath = IO.combinePaths(absolutePath, "/");
			}
			vars.put("absolutePath", encode(absolutePath));
		}

		// Order for the parent link: the parent's own index page for a subfolder without frames,
		// then the user's home page, then a known page already in the parent output directory. If
		// none applies, parentIndexPage stays unset.
		if (folder.getParent() != null && !frames) { // Subfolder without frames
			String name = (String) folder.getVars().get("indexPage");
			if (name == null) name = pageNamer.getIndexName(folder.getParent().getFile(), 0);
			vars.put("parentIndexPage", "../" + name);
		} else if (homepageAddress.length() > 0) { // User specified home page
			vars.put("parentIndexPage", homepageAddress);
		} else { // Existing web page in the parent directory, if any
			String parentWeb = getExistingWeb(outputDir.getParentFile());
			if (parentWeb != null) vars.put("parentIndexPage", "../" + parentWeb);
		}

		// Chained folders link to the previous and next folder's index page, and count as a single
		// page.
		if (getChainedObjects() != null) {
			vars.putNotNull("previousIndexPage", chainedObjects.getPreviousPath(folder, true));
			vars.putNotNull("nextIndexPage", chainedObjects.getNextPath(folder, true));
			vars.put("indexNum", 1);         // There's only one page
			vars.put("totalIndexes", 1);
		}

		String rootPath = IO.relativePath(rootOutputDir, outputDir);
		vars.put("rootPath", rootPath);
		// Without a shared resource directory, each folder gets its own styles.css, which
		// makeIndexPages writes when resDir is null.
		vars.put("resPath", resDir != null ? IO.relativePath(resDir, outputDir) : "gifs");
		vars.put("stylePath", resDir != null ? IO.relativePath(resDir, outputDir) + "/styles.css"
				: "styles.css");

		if (themeImageProcessor != null) {
			Dimension dim = themeImageProcessor.getFinalThemeImageDim(folder);
			if (dim != null) {
				vars.put("themePath", IO.urlEncode(themeImageProcessor.getThemePath(folder)));
				vars.put("themeWidth", dim.width);
				vars.put("themeHeight", dim.height);
			}
		}

		addUserVariables(folder, vars);
		return vars;
	}

	/**
	 * Makes all index pages for an album folder.
	 * 
	 * @param folder the actual folder object
	 * @param outputDir the output directory for the pages
	 * @param visibleObjects all image objects for the folder that will appear
	 *            on index pages, i.e. not captions or movies
	 * @param folderVars a scope containing the variables used in the template
	 */
	
	private void makeIndexPages(AlbumObject folder, File outputDir,
			AlbumObject[] visibleObjects, Scope folderVars) throws IOException, ElementException, ScriptException {

		try (Profiler.Sample s0 = Profiler.profile()) {
			File imageDir = folder.getFile();

			// Relies on imagesPerIndex having been set by createFolderVars, so that method must
			// run for this folder first. Either way an empty folder still gets one index page.
			int totalIndexes = (int) Math.ceil((double) visibleObjects.length / imagesPerIndex);
			if (totalIndexes == 0) totalIndexes = 1;
			// Forcing one page also limits the loop to the first imagesPerIndex items, because the
			// per-page counts below are still derived from imagesPerIndex.
			if (skinProperties.isSet("singleIndexPage")) totalIndexes = 1;
			if (resDir == null) { // process the CSS file
				File styleFile = new File(skinDir, "styles/" + style);
				if (style != null && styleFile.exists())
					processTemplateFile(styleFile, new File(outputDir, "styles.css"));
			}

			File framesetFile = new File(skinDir, "frameset.htt");
			if (framesetFile.exists()) {
				processTemplateFile(framesetFile, new File(outputDir, framesetPageName + pageExtension));
			}

			// Create a list (collection) of all the folder's children
			Paginator children = new Paginator(this, Arrays.asList(reallyAllObjects));

			indexNum = 0;
			while (indexNum < totalIndexes) {
				TargetPage indexPage = new TargetPage(new File(outputDir, pageNamer.getIndexName(
						imageDir, indexNum)));

				indexVariables = new Scope(folderVars).name("IndexVars");

				indexVariables.put("indexPage", encode(pageNamer.getIndexName(imageDir, indexNum)));
				// The last page holds only the remainder, e.g. 25 items at 24 per page give 24 on
				// page 0 and 1 on page 1. An empty folder gives 0 here.
				indexImageCount = Math.min(imagesPerIndex, visibleObjects.length - indexNum
						* imagesPerIndex);
				indexVariables.put("indexImageCount", indexImageCount);
				// A partial row counts as a row, e.g. 1 item with 6 columns gives 1 row. Zero
				// items give 0 rows.
				currentRows = (int) Math.ceil((double) indexImageCount / cols);
				indexVariables.put("currentRows", currentRows);
				// Page-specific children and numbering are set only when there are several pages.
				// A single page keeps the folder-level values, including the 1/1 set for chained
				// folders.
				if (totalIndexes > 1) {
					indexVariables.put("children", children.page(indexNum));
					indexVariables.put("indexNum", indexNum + 1);
					indexVariables.put("totalIndexes", totalIndexes);
					if (indexNum > 0)
						indexVariables.put("previousIndexPage", encode(pageNamer.getIndexName(imageDir,
								indexNum - 1)));
					if (indexNum < totalIndexes - 1)
						indexVariables.put("nextIndexPage", encode(pageNamer.getIndexName(imageDir,
								indexNum + 1)));
				}

				// Each object on this page gets this page's scope as its outer scope before
				// evaluation, so its template lookups fall through to page, folder and global
				// variables. imageNum is 1-based across the whole folder, so page 1 at 24 per page
				// starts at 25.
				for (int i = indexNum * imagesPerIndex; i < visibleObjects.length
						&& i < imagesPerIndex * (indexNum + 1); i++) {

					Scope locals = visibleObjects[i].getVars();
					locals.setOuter(indexVariables);
					locals.put("imageNum", i + 1);
				}

				String indexContent = indexAST.eval(evaluator, indexVariables);

				if (mediaRSS && !(folder instanceof VirtualFolder)) {
					indexContent = injectMediaRssCode(indexContent, false);
				}

				if (widgetInjection && skinProperties.isAutoWidgetInjection()) {
					indexContent = injectWidgetCode(indexContent, "index", IO.relativePath(rootOutputDir, outputDir));
				}

				indexPage.writeChangesBg(indexContent, writeUTF8 ? "UTF-8" : textEncoding);

				if (mediaRSS && !(folder instanceof VirtualFolder)) {

					File mediaRSSFile = new File(skinDir, "album.rss");
					// A skin without its own album.rss falls back to the one under the program's
					// system directory. If neither exists, no feed is written.
					if (!mediaRSSFile.exists()) mediaRSSFile = new File(cfg.progDir, "system/album.rss");
					if (mediaRSSFile.exists()) {
						TargetPage mediaRSSPage = new TargetPage(new File(outputDir, "album.rss"));

						try (Profiler.Sample s2 = Profiler.profile("Create MediaRSS")) {
							Scope rssVars = new Scope(folderVars);
							rssVars.put("mediarssPath", "album.rss");
							rssVars.put("mediarssDate", mediaRssDf.format(new Date(outputDir
									.lastModified())));

							// The MediaRSS template is always evaluated with BeanShell
							ASTEvaluator rssEvaluator = evaluator;
							// The RSS template is evaluated with BeanShell. A separate evaluator
							// is built when the page evaluator uses another language, and it is
							// given the global and folder scopes first.
							if (rssEvaluator.getScriptLanguage() != ScriptLanguage.BEANSHELL) {
								rssEvaluator = new ASTEvaluator(this, ScriptLanguage.BEANSHELL);
								rssEvaluator.enterScope(globalVariables);
								rssEvaluator.enterScope(folderVars);
							}

							// Scopes are left in reverse order of entry. The reused page evaluator
							// only pushes and pops rssVars, so its own scope stack is left as it
							// was found.
							rssEvaluator.enterScope(rssVars);
							String data = new AST(this, new Template(mediaRSSFile).toSection(rssVars))
									.eval(rssEvaluator);
							rssEvaluator.exitScope(rssVars);

							if (rssEvaluator != evaluator) {
								rssEvaluator.exitScope(folderVars);
								rssEvaluator.exitScope(globalVariables);
							}

							// The feed is always written as UTF-8, whatever the page encoding
							// setting.
							mediaRSSPage.writeChangesBg(data, Charset.forName("UTF-8"));
						}
					}
				} else {
					// Without the feed (turned off, or a virtual folder), any album.rss left in
					// the output directory is removed.
					new File(outputDir, "album.rss").delete();
				}

				indexNum++;
			}

		}
	}
	
	/**
	 * Returns the widget injection code including its surrounding div and script tags.
	 */
	public String getWidgetInjectionCode(String pageType, String rootPath) {
		return getWidgetInjectionCode(pageType, rootPath, true);
	}

	/**
	 * @param doc the document to inject mediaRSS code into
	 * @param slide whether this string is for the slide page
	 */
	private String injectMediaRssCode(String doc, boolean slide) {
		// Slide pages sit one directory below the feed, hence "../".
		String path = slide ? "../" : "";
		path += "album.rss";
		String injectCode = 
			"<link rel=\"alternate\" href=\""
			+ path + "\" type=\"application/rss+xml\""
			+ (isXHTML(doc) ? "/>" : ">");

		// The link goes before the first closing head tag in either all-lower or all-upper case.
		// Other casings or a missing tag leave the document unchanged.
		int i1 = doc.indexOf("</head>");
		int i2 = doc.indexOf("</HEAD>");
		if (i1 < 0) i1 = Integer.MAX_VALUE;
		if (i2 < 0) i2 = Integer.MAX_VALUE;
		int headIndex = Math.min(i1, i2);
		if (headIndex < Integer.MAX_VALUE) {
			String firstPart = doc.substring(0, headIndex);
			String lastPart = doc.substring(headIndex);
			doc = firstPart + injectCode + "\r\n" + lastPart;
		}
		return doc;
	}

	private String injectWidgetCode(String doc, String pageType, String rootPath) {
		String injectCode = getWidgetInjectionCode(pageType, rootPath);

		// The code goes before the last closing body tag. A tag at position 0 or no tag leaves the
		// document unchanged.
		int i1 = doc.lastIndexOf("</body>");
		int i2 = doc.lastIndexOf("</BODY>");
		int bodyIndex = Math.max(i1, i2);
		if (bodyIndex > 0) {
			String firstPart = doc.substring(0, bodyIndex);
			String lastPart = doc.substring(bodyIndex);
			doc = firstPart + injectCode + "\r\n" + lastPart;
		}
		return doc;
	}
	
	String getWidgetInjectionCode(
			String pageType, 
			String rootPath,
			boolean includeWidgetTags) {
		
		StringBuilder injectionCode = new StringBuilder();
		
		// With tags, the container div is in the markup and the loader script is appended to it.
		// Without tags, the output is bare script that creates the container at run time, appends
		// it to the body and loads the script asynchronously.
		if (includeWidgetTags) {
			injectionCode.append("<div id=\"jalbumwidgetcontainer\"></div>\n");
			injectionCode.append("<script>\n");
		}
		
		injectionCode.append("_jaSkin = \"").append(skin).append("\";\n");
		injectionCode.append("_jaStyle = \"").append(style).append("\";\n");
		injectionCode.append("_jaVersion = \"").append(getInternalVersion()).append("\";\n");
		injectionCode.append("_jaGeneratorType = \"").append(System.getProperty("generatorType","desktop")).append("\";\n");
		injectionCode.append("_jaLanguage = \"").append(Config.getConfig().getInterpretedLanguage()).append("\";\n");
		injectionCode.append("_jaPageType = \"").append(pageType).append("\";\n");
		injectionCode.append("_jaRootPath = \"").append(rootPath).append("\";\n");
		
		// A user id of -1 means none is known, so the GUID is emitted instead.
		if (licenseManager.getUserId() != -1) {
			
			injectionCode.append("_jaUserId = \"").append(licenseManager.getUserId()).append("\";\n");
			
		} else {
			
			injectionCode.append("_jaGuid = \"").append(MileNix.getGUID()).append("\";\n");
			
		}
		
		if (includeWidgetTags) {
			
			injectionCode.append("var script = document.createElement(\"script\");\n");
			injectionCode.append("script.type = \"text/javascript\";\n");
			injectionCode.append("script.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://milenix.net/widgetapi/load.js\";\n");
			injectionCode.append("document.getElementById(\"jalbumwidgetcontainer\").appendChild(script);\n");
			injectionCode.append("</script>\n");
			
		} else {
			
			injectionCode.append("var milenixWidgetContainer = document.createElement('div');\n");
			injectionCode.append("milenixWidgetContainer.setAttribute('id','jalbumwidgetcontainer');\n");
			
			injectionCode.append("var milenixWidgetScript = document.createElement(\"script\");\n");
			injectionCode.append("milenixWidgetScript.type = \"text/javascript\";\n");
			injectionCode.append("milenixWidgetScript.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://milenix.net/widgetapi/load.js\";\n");
			
			injectionCode.append("milenixWidgetScript.async = true;\n");
			
			injectionCode.append("milenixWidgetContainer.appendChild(milenixWidgetScript);\n");
			injectionCode.append("document.body.appendChild(milenixWidgetContainer);\n");
			
		}

		return injectionCode.toString();
	}
	
	private static boolean isXHTML(String doc) {
		int i = doc.indexOf("<!DOCTYPE");
		// With no DOCTYPE, any "/>" in the document marks it as XHTML. A DOCTYPE without a closing
		// ">" counts as not XHTML.
		if (i == -1) return doc.contains("/>");
		int j = doc.indexOf('>', i);
		if (j == -1) return false;
		// The test only looks inside the DOCTYPE declaration, e.g. one naming XHTML 1.0 Strict
		// matches.
		return doc.substring(i, j).toUpperCase().indexOf("XHTML") > 0;
	}
	
	/**
	 * Both values must interpret as Integer, or the cast throws ClassCastException. The same rule
	 * applies to the two methods below.
	 */
	static Dimension getThumbDim(Scope locals) {
		return new Dimension(
				((Integer) interpretDataType(locals.get("maxThumbWidth"))).intValue(),
				((Integer) interpretDataType(locals.get("maxThumbHeight"))).intValue());
	}

	static Dimension getImageDim(Scope locals) {
		return new Dimension(
				((Integer) interpretDataType(locals.get("maxImageWidth"))).intValue(),
				((Integer) interpretDataType(locals.get("maxImageHeight"))).intValue());
	}

	static Dimension getFolderThumbDim(Scope locals) {
		return new Dimension(
				((Integer) interpretDataType(locals.get("maxFolderThumbWidth"))).intValue(),
				((Integer) interpretDataType(locals.get("maxFolderThumbHeight"))).intValue());
	}
	
	private void addFilteredImageSizes(AlbumObject ao, Orientation orientation) throws IOException {
		// Only non-displayable objects without a representing image file use an icon. Icons keep
		// their unscaled size instead of rendition sizes.
		boolean hasIcon = ! ao.isDisplayableImage();

		File repFile = ao.getRepresentingImageFile();
		Scope vars = ao.getVars();
		if (repFile != null) hasIcon = false;

		AlbumObject rep = ao.getRepresentingAlbumObject(true);
		if (rep == null) rep = ao;

		Dimension closeupDim, newDim = ao.getSize();
		closeupDim = newDim;

		if (rep.getCategory() == Category.video) {
			AlbumObjectProperties props = rep.getProperties();
			int videoWidth, videoHeight;
			// For rotated videos the stored width and height are swapped. A missing property falls
			// back to the object's size.
			if (orientation.isRotated()) {
				videoWidth = props.get("videoHeight", newDim.width);
				videoHeight = props.get("videoWidth", newDim.height);
			} else {
				videoWidth = props.get("videoWidth", newDim.width);
				videoHeight = props.get("videoHeight", newDim.height);
			}

			// Scaling happens only when the original is not included and a concrete video
			// resolution is chosen. The result fits inside that resolution.
			if (!rep.isIncludeOriginal()) { // Scale to the chosen video resolution
				VideoResolution vr = getVideoResolution();
				if (vr != VideoResolution.original && vr != VideoResolution.noProcessing) {
					Dimension scaledDim = GraphicsUtilities.fitWithinBounds(videoWidth, videoHeight,
							new Dimension(vr.getWidth(), vr.getHeight()));
					videoWidth = scaledDim.width;
					videoHeight = scaledDim.height;
				}
			}
			vars.put("videoWidth", videoWidth);
			vars.put("videoHeight", videoHeight);
		}

		ImageRenderer imageRenderer = ao.getRenderer();
		Includes includes = getIncludes(ao);
		if (includes.closeup) {
			if (!hasIcon) {
				// Rendition lists are exposed only when there is more than one choice. Photo
				// spheres never get close-up renditions.
				if (imageRenderer.getCloseupRenditions().size() > 1
						&& !PhotoSphere.isPhotoSphere(rep))
					vars.put("imageRenditions", imageRenderer.getCloseupRenditions());
				// The typical rendition size is divided by imageScale, e.g. 2000 wide at scale 2
				// gives 1000.
				closeupDim = getScaledDim(ImageRenderer.getTypical(imageRenderer.getCloseupRenditions()).getSize(), 1.0 / imageScale);
			}
			vars.put("imageWidth", closeupDim.width);
			vars.put("imageHeight", closeupDim.height);
		} else {
			vars.put("imageWidth", newDim.width / imageScale);
			vars.put("imageHeight", newDim.height / imageScale);
		}

		// Folder thumbnails use their own bounds when set. Otherwise the general thumbnail bounds
		// apply.
		Dimension thumbDim = GraphicsUtilities.fitWithinBounds(newDim.width, newDim.height, ao.isFolder() && folderThumbDim != null ? folderThumbDim : this.thumbDim);
		if (!hasIcon) {
			if (imageRenderer.getThumbRenditions().size() > 1)
				vars.put("thumbRenditions", imageRenderer.getThumbRenditions());
			thumbDim = getScaledDim(ImageRenderer.getTypical(imageRenderer.getThumbRenditions()).getSize(), 1.0 / thumbScale);
		}
		vars.put("thumbWidth", thumbDim.width);
		vars.put("thumbHeight", thumbDim.height);
	}
	
	/**
	 * Adds a "$name" replacement for each printable, non-null variable.
	 */
	static Replacer fillReplacer(Replacer replacer, Map variables) {

		// Keys must be Strings, or the cast throws. Null and non-printable values are skipped.
		for (Iterator it = variables.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() != null && Template.isPrintable(e.getValue()))
				replacer.add("$" + ((String) e.getKey()), e.getValue().toString());
		}
		return replacer;
	}

	/**
	 * Returns the name of the album's start page, i.e. the frameset page
	 * if there is one, otherwise the index page.
	 */
	private String getMileNixWeb() {
		// E.g. no frameset name, "index" and ".html" give "index.html".
		return ((framesetPageName != null) ? framesetPageName : indexPageName) + pageExtension;
	}

	/**
	 * Checks if any of the generally used web pages exists
	 * in <code>dir</code>. Returns the name of the file if
	 * its found, or <code>null</code> otherwise.
	 * @param dir the dir to look in
	 * @return The name of the file found, or <code>null</code>
	 */
	private String getExistingWeb(File dir) {
		// Checked in order and the first hit wins, so the album's own start page is preferred over
		// other index pages.
		String[] indexFiles = new String[] {
			getMileNixWeb(), // MileNix web (incl. frames)
			"index.htm", "index.html", // ordinary HTML web
			"index.jsp", "index.asp", "index.php3" }; // dynamic pages
		for (String indexFile: indexFiles) {
			File test = new File(dir, indexFile);
			if (test.exists()) return indexFile;
		}
		return null;
	}
	
	/**
	 * Get the name of a thumbnail used for the image <code>file</code>.
	 * 
	 * @param file the image file to get thumb name for
	 * @return the name of the thumbnail
	 */
	public String getTargetThumbName(File file) {
		return getTargetThumbName(file, outputFormat.getExtension());
	}

	public String getTargetThumbName(File file, String defExt) {
		// The prefix is joined before webSafe runs, so it is made web-safe together with the name.
		String targetName = thumbnailPrefix + doGetTargetName(file, true, defExt);
		targetName = IO.webSafe(targetName);
		return targetName;
	}

	/**
	 * Get the name of a closeup file for the image <code>file</code>.
	 * 
	 * @param file the image file to get closeup name for
	 * @return the name of the closeup
	 */
	public String getTargetName(File file) {
		String targetName = closeupPrefix + doGetTargetName(file, false);
		targetName = IO.webSafe(targetName);
		return targetName;
	}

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
            exifIDF0Dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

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
            ExifSubIFDDirectory exifDir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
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
            GpsDirectory dir = metadata.getFirstDirectoryOfType(GpsDirectory.class);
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
            IptcDirectory dir = metadata.getFirstDirectoryOfType(IptcDirectory.class);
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
            XmpDirectory dir = metadata.getFirstDirectoryOfType(XmpDirectory.class);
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
            XmpDirectory dir = imageInfo.getFirstDirectoryOfType(XmpDirectory.class);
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
	
	public void removeAllFilters() {
		// The list is replaced instead of cleared, so code still holding the old list keeps its
		// filters.
		filters = new LinkedList<JAFilterNode>();
	}

	/**
	 * Deep copy of the rendered AWT image
	 */
	private static BufferedImage copyImage(BufferedImage im) {
		// The pixels are drawn into a new buffer of the same size and type, so later edits to the
		// copy leave the source image unchanged.
		BufferedImage bi = new BufferedImage(im.getWidth(), im.getHeight(), im.getType());
		Graphics2D g = bi.createGraphics();
		g.drawImage(im, 0, 0, null);
		g.dispose();
		return bi;
	}
	
	
	/**
	 * Finds a declared no-argument method in the class or one of its superclasses
	*/
	private static java.lang.reflect.Method getDeclaredMethodTravelUp(Class c, String name)
					throws NoSuchMethodException {
		// getDeclaredMethod only sees methods declared by that exact class, so the search climbs
		// the superclass chain. For any Cloneable class it ends at Object.clone at the latest.
		for (; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name);
			} catch (NoSuchMethodException ex) {
			}
		}
		
		throw new NoSuchMethodException(name);
	}
	

	/**
	 * Apply filters to an image
	 */
	BufferedImage processFilters(FilterPipeline filterPipeline, BufferedImage im,
																				AlbumObject ao,Scope vars, int stage) {
	  return processFilters(filterPipeline, im, ao, vars, stage, 1.0f);
	}
	
  /**
   * Apply filters to an image
   */
  BufferedImage processFilters(FilterPipeline filterPipeline, BufferedImage im,
                                        AlbumObject ao,Scope vars, int stage, float scale) {
    try (Profiler.Sample _s = Profiler.profile()) {
      Scope local = new Scope(vars)
          .name("Process filters");
      local.put("stage", stage);
      // The stored scale is the caller's scale times the stage factor, so with the default scale
      // of 1.0 filters see just the stage factor.
      local.put("scale", scale * getScaleForStage(stage));
      local.put("engine", this);
    	
      // Pipeline filters run before the node filters of the same stage. Stage 1 uses the prescale
      // set, stage 2 the postscale set, and other stages use neither.
      if (filterPipeline != null && stage == 1) {
       im = filterPipeline.processPrescaleFilters(im); 
      } else if (filterPipeline != null && stage == 2) {
       im = filterPipeline.processPostscaleFilters(im);
      }        
      
      boolean isACopy = false;
      
      // Filters run in list order, and only nodes whose stage equals the requested stage take
      // part. If a filter throws a RuntimeException, the error is logged and the loop goes on with
      // the image as it was before that filter, because im is only reassigned once filter()
      // returns.
      for (JAFilterNode node : filters) {
      	try {
	        if (node.getStage() == stage) {
						// The copy is made once per call, before the first stage 3 node, even if
						// that node then turns out to be excluded. Every later stage 3 filter
						// works on the same copy, so the caller's image is left untouched.
						if (stage == 3 && !isACopy) {
							// Stage 3 filters work on a copy of the image
							im = copyImage(im);
							isACopy = true;
						}
						JAFilter filter = node.getFilter(); 
						if (isExcluded(filter, vars)) {
	            continue;
	          }
	                   
	          // If cloning fails below, clone still points at the shared filter instance and the
	          // image is rendered with it anyway.
	          JAFilter clone = filter;
	          
	          // This message goes to standard output, but only when the logger is enabled for
	          // FINE.
	          if (MileNix.logger.isLoggable(Level.FINE)) {
				    	System.out.println("Rendering with filter "+filter.getClass());
	          }
	          
	          try {
	            // Each image gets its own filter instance, so state a filter keeps while rendering
	            // is not shared between images. Cloneable filters go through clone(); all others
	            // need a public or accessible no-argument constructor and have their bean
	            // properties copied over.
	            if (filter instanceof Cloneable) {
	              // Object's clone is protected so use reflection to call it
	              java.lang.reflect.Method cloneMethod = getDeclaredMethodTravelUp(
	                  filter.getClass(), "clone");
	              cloneMethod.setAccessible(true);
	              clone = (JAFilter)cloneMethod.invoke(filter);
	              MileNix.logger.finest(filter.getClass() + " cloned with Object.clone");
	            } else {
	              clone = filter.getClass().getDeclaredConstructor().newInstance();
	              BeanBinder.cloneProperties(filter, clone);
	            }
	          } catch (Exception ex) {
	            System.err.println("Error cloning filter " + filter.getClass());
	            ex.printStackTrace(System.err);
	          }
	          im = clone.filter(im, local);
	        }     
				} catch (RuntimeException ex) {
	        System.err.println("Error applying filter '" + node.getFilter().getClass()
	            + " to image " + ao.getName() + ":");
	        ex.printStackTrace();
	      }
      }
      return im;
    }
	}

	/**
	 * Filter is in the excluded list or by filter name pattern
	 */
	private boolean isExcluded(JAFilter filter, Scope vars) {
		// An entry in excludedFilters must equal the filter's fully qualified class name; no
		// partial matches are made.
		if (vars.containsKey("excludedFilters")) {
			@SuppressWarnings("unchecked")
			Set<String> excluded = (Set<String>) vars.get("excludedFilters");
			if (excluded.contains(filter.getClass().getName())) {
				return true;
			}
		}
		@SuppressWarnings("unchecked")
		Map<String, String> userVars = (Map<String, String>) vars.get("userVariables");
		if (userVars != null) {
			String excludeFilter = userVars.get("excludeFilters");
			if (excludeFilter != null) {
				// The value is split on a comma or a space, each with at most one optional
				// whitespace on either side. For example "Watermark, Sharpen" gives ["Watermark",
				// "Sharpen"], while runs of extra spaces give empty entries.
				for (String name : excludeFilter.split("\\s?[, ]\\s?")) {
					// Empty entries are skipped because contains("") is true for every class name
					// and would exclude all filters. A non-empty entry matches any class whose
					// fully qualified name contains it, so a short word can exclude several
					// filters.
					if (!name.isEmpty() && filter.getClass().getName().contains(name)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the image size after the size modifying filters of the given stage
	 */
	Dimension getFilteredSize(FilterPipeline fp,
			Variant variant,Dimension size, Scope vars, int stage) {
		// Unlike processFilters, this writes stage and scale straight into the caller's scope
		// rather than into a child scope.
		vars.put("stage", stage);
		vars.put("scale", getScaleForStage(stage) * variant.getScale());
		if (fp != null) {
			if (stage==1) 
			{
				size = fp.getPrescaleFilteredSize(size);
			}
			else if (stage==2) {
				size = fp.getPostscaleFilteredSize(size);
			}
		}
		// Only filters implementing ModifiesSize change the reported size. They are applied in the
		// same list order as processFilters, so each one receives the size produced by the
		// previous one.
		for (JAFilterNode node : filters) {
			if (node.getStage() == stage && node.getFilter() instanceof ModifiesSize) {
				size = ((ModifiesSize)node.getFilter()).getModifiedSize(size, vars);
			}
		}
		return size;
	}

	public void fireStatus(String message) {
		MileNix.logger.finer(message);
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.status(message);
			}
		}
	}

	public void fireWarning(String message) {
		// Warnings are printed to standard output even when no listeners are registered.
		System.out.println(message);
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.warning(message);
			}
		}
	}

	public void fireRequestConfirmation(String message) {
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				// Every listener must confirm. The first refusal throws OperationAbortedException,
				// and listeners after it are never asked. The lambda is a ready-made Swing yes/no
				// dialog that a listener may show; the message is wrapped in html tags so the
				// JLabel renders it as HTML.
				if (!l.requestConfirmation(message,
						(parent) -> {
						  int result = JOptionPane.showConfirmDialog(parent,
							    new JLabel("<html>" + message + "</html>"),
							    Msg.get("ui.makeAlbum"), JOptionPane.YES_NO_OPTION,
							    JOptionPane.WARNING_MESSAGE);
						  return result == JOptionPane.YES_OPTION;
						})) {
					throw new OperationAbortedException();
				}
			}
		}
	}

	protected void fireFolderProcessingStarted(AlbumObject folder) {
		MileNix.logger.finest(folder.getName());
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				FolderVisitResult r = l.folderProcessingStarted(folder);
				// An abort from any listener stops the run at once, and the remaining listeners
				// are not notified.
				if (r == FolderVisitResult.abort) {
					throw new OperationAbortedException();
				}
			}
		}
	}

	protected void fireFolderProcessingFinished(AlbumObject folder) {
		MileNix.logger.finest(folder.getName());
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				FolderVisitResult r = l.folderProcessingFinished(folder);
				if (r == FolderVisitResult.abort) {
					throw new OperationAbortedException();
				}
			}
		}
	}
	
	protected void fireVideoProcessingProgress(AlbumBeanEvent e, float progress) {
		MileNix.logger.finest(e.msg);
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.videoProcessingProgress(e, progress);
			}
		}
	}
	
	protected void fireImageProcessingStarted(AlbumBeanEvent e) {
		MileNix.logger.finest(e.msg);
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.imageProcessingStarted(e);
			}
		}
	}

	protected void fireImageProcessingFinished(AlbumBeanEvent e) {
		MileNix.logger.finest(e.msg);
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.imageProcessingFinished(e);
			}
		}
	}
	
	protected void fireErrorOccured(Throwable t, AlbumObject ao) {
		MileNix.logger.finest(t.toString());
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.errorOccured(t, ao);
			}
		}
	}

	protected void fireAlbumMakingStarted(boolean changes) {
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.albumMakingStarted(changes);
			}
		}
	}
	
	protected void fireAlbumMakingDone(boolean success) {
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.albumMakingDone(success);
			}
		}
	}
	
	
	/**
	 * This setting is ignored
	 *
	 * @param newSubdirs Should subdirs be processed?
	 */
	public void setSubdirs(boolean newSubdirs) {
	}

	/**
	 * Are we including subdirectories?
	 *
	 * @return Returns the subdirectories setting
	 */
	public boolean isSubdirs() {
		return subdirs;
	}

	/**
	 * @see #isAppendImages
	 */
	@Override
	public void setAppendImages(boolean newAppendImages) {
		this.appendImages = newAppendImages;
	}

	/**
	 * Whether only changes are processed when making the album
	 */
	@Override
	@Unbound
	public boolean isAppendImages() {
		return appendImages;
	}
	
	@Unbound
	private MakeMode getMakeMode() {
		// smartMake takes precedence; appendImages only decides between changes and all when smart
		// mode is off.
		if (smartMake)
			return MakeMode.smart;
		else 
			return appendImages ? MakeMode.changes : MakeMode.all;
	}

	/***
	 * Shortcut for only processing updated folders
	 * @param newUpdatedDirsOnly
	 */
	public void setUpdatedDirsOnly(boolean newUpdatedDirsOnly) {
		updatedDirsOnly = newUpdatedDirsOnly;
	}

	/***
	 * Shortcut for only processing updated folders
	 * @return
	 */
	public boolean isUpdatedDirsOnly() {
		return updatedDirsOnly;
	}

	/**
	 * @see #excludeByDefault
	 */
	public void setExcludeByDefault(boolean newExcludeByDefault) {
		excludeByDefault = newExcludeByDefault;
	}

	/**
	 * @see #excludeByDefault
	 */
	public boolean isExcludeByDefault() {
		return excludeByDefault;
	}

	/**
	 * @see #keepMetaData
	 */
	public void setKeepMetaData(boolean newKeepMetaData) {
		keepMetaData = newKeepMetaData;
	}

	/**
	 * @see #keepMetaData
	 */
	public boolean isKeepMetaData() {
		return keepMetaData;
	}

	/**
	 * @see #keepXmpData
	 */
	public void setKeepXmpData(boolean newKeepXmpData) {
		keepXmpData = newKeepXmpData;
	}
	
	/**
	 * @see #keepXmpData
	 */
	public boolean isKeepXmpData() {
		return keepXmpData;
	}
	

	/**
	 * Returns the address for the homepage that the link at the bottom points to
	 *
	 * @return Returns the address for the homepage
	 */
	public String getHomepageAddress() {
		return homepageAddress;
	}

	/**
	 * Sets the address for the homepage that the link at the bottom points to
	 *
	 * @param homepageAddress
	 *          The address for the homepage
	 */
	public void setHomepageAddress(String homepageAddress) {
		this.homepageAddress = homepageAddress;
	}

	/**
	 * Returns the text for the link in the album that points to the homepage
	 *
	 * @return Returns the text for the link in the album that points to the
	 *         homepage
	 */
	public String getHomepageLinkText() {
		return homepageLinkText;
	}

	/**
	 * Sets the text for the link in the album that points to the homepage
	 *
	 * @param homepageLinkText
	 *          The text for the link in the album that points to the homepage
	 */
	public void setHomepageLinkText(String homepageLinkText) {
		this.homepageLinkText = homepageLinkText;
	}

	/**
	 * Sets the album style. When running headless, the style's hints are
	 * loaded from the skin's styles directory.
	 *
	 * @param newStyle
	 *          The stylename to use
	 */
	@Override
	@CallOrder(2)
	public void setStyle(String newStyle) {
		// A style name without ".css" gets it appended; the check ignores case. For example "Dark"
		// becomes "Dark.css", while "dark.CSS" is kept as given.
		if (!newStyle.toLowerCase().endsWith(".css")) // setStyle is called without
			// .css sometimes
			newStyle = newStyle + ".css";
		this.style = newStyle;
		// context must already be set. Headless hints are read from styles/<base name>.jap inside
		// skinDir, e.g. styles/Dark.jap, so this relies on setSkin (call order 1) having run
		// first.
		if (context.getFrame() == null) { // Headless milenix, load style hints
			try {
				File stylesDir = new File(skinDir, "styles");
				File hintsFile = new File(stylesDir, IO.baseName(newStyle) + ".jap");
				if (hintsFile.exists()) {
					MileNix.logger.log(Level.FINER,
							"Preparing album engine with hints from {0}", hintsFile);
					setProperties(IO.readPropertyFile(hintsFile));
				}
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Returns the current style sheet used for the current album
	 *
	 * @return Returns the current style sheet
	 */
	@Override
	public String getStyle() {
		return style;
	}

	public void setIndexPageName(String newIndexPageName) {
		// Surrounding whitespace is stripped, so " index " is stored as "index".
		this.indexPageName = newIndexPageName.trim();
	}

	public String getIndexPageName() {
		return indexPageName;
	}



	public boolean isUrlEncode() {
	  return true;
	}

	@Deprecated
	public void setUrlEncode(boolean b) {
	  // Any calls here are ignored
	}

	public boolean isRemoveDiacritics() {
		return removeDiacritics;
	}

	public void setRemoveDiacritics(boolean removeDiacritics) {
		this.removeDiacritics = removeDiacritics;
	}

	/**
	 * Sets the image order by name and clears any custom image ordering.
	 *
	 * @param newImageOrdering
	 *          A string representing the image order to use
	 */
	public void setImageOrdering(String newImageOrdering) {
		switch (newImageOrdering) {
		case "OrderByDate":
			imageOrdering = "OrderByDate";
			break;
		case "OrderByAddedDate":
			imageOrdering = "OrderByAddedDate";
			break;
		case "OrderByCameraDate":
			imageOrdering = "OrderByCameraDate";
			break;
		case "OrderByName":
			imageOrdering = "OrderByName";
			break;
		// Any unrecognised name falls back to OrderBySimpleName.
		default:
			imageOrdering = "OrderBySimpleName";
		}
		// Setting a named ordering discards any custom comparator, so a custom ordering must be
		// set after this call.
		customImageOrdering = null;
	}

	/**
	 * Get the string representing the image order
	 *
	 * @return Returns the image order
	 */
	public String getImageOrdering() {
		return imageOrdering;
	}

	public void setCustomImageOrdering(Comparator fileComparator) {
		this.customImageOrdering = fileComparator;
	}

	public Comparator getCustomImageOrdering() {
		return customImageOrdering;
	}

	/**
	 * Make the mediaRSS rss file for this album
	 * 
	 * @param newMediaRSS
	 *          Create media RSS?
	 */
	public void setMediaRSS(boolean newMediaRSS) {
		mediaRSS = newMediaRSS;
	}

	/**
	 * Is the media RSS set to be made for this album?
	 *
	 * @return Returns the mediaRSS setting.
	 */
	public boolean isMediaRSS() {
		return mediaRSS;
	}

	/**
	 * @return the generateJSON
	 */
	public boolean isGenerateJSON() {
		return generateJSON;
	}

	/**
	 * Create JSON as well
	 * 
	 * @param generateJSON
	 *          the generateJSON to set
	 */
	public void setGenerateJSON(boolean generateJSON) {
		this.generateJSON = generateJSON;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		// The stored notes keep any surrounding whitespace; only the returned value is trimmed.
		return notes.trim();
	}

	/**
	 * @param notes
	 *          the notes to set
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	/**
	 * @return the notifyNotes
	 */
	public boolean isNotifyNotes() {
		return notifyNotes;
	}

	/**
	 * @param notifyNotes the notifyNotes to set
	 */
	public void setNotifyNotes(boolean notifyNotes) {
		this.notifyNotes = notifyNotes;
	}

	public void setWidgetInjection(boolean newWidgetInjection) {
	  // When the license is not valid, injection stays on whatever value is passed.
	  widgetInjection = newWidgetInjection || !getLicenseManager().isLicenseValid();
	}

	public boolean isWidgetInjection() {
		return widgetInjection;
	}
	
	public void setExcludeBacklinks(boolean newExcludeBacklinks) {
		excludeBacklinks = newExcludeBacklinks;
	}

	public boolean isExcludeBacklinks() {
		return excludeBacklinks;
	}

	@Unbound
  public String getUserName() {
    return userName;
  }

  /**
   * @param userName
   */
  public void setUserName(String userName) {
    this.userName = userName;
  }


	public void setMetaData(boolean newMetaData) {
		metaData = newMetaData;
	}

	/**
	 * Returns the meta data setting
	 *
	 * @return boolean
	 */
	public boolean isMetaData() {
		return metaData;
	}

	/**
	 * Sets the name of the output directory
	 *
	 * @param newOutputDirectory
	 */
	@Override
	public void setOutputDirectory(String newOutputDirectory) {
		String oldOutputDirectory = outputDirectory;
		outputDirectory = newOutputDirectory;
		firePropertyChange("outputDirectory", oldOutputDirectory, newOutputDirectory);
	}

	/**
	 * Gets the base output directory
	 *
	 * @return Returns the base output directory
	 */
	@Override
	public String getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * Absolute version of output directory
	 * 
	 * @return
	 */
	@Unbound
	@Deprecated
	public File getInterpretedOutputDirectory() {
	  return getOutputDir();
	}
	
	/**
	 * Absolute version of output directory
	 * 
	 * @return
	 */
	@Unbound
	public File getOutputDir() {
		File f = new File(getOutputDirectory());
		// A relative output directory is resolved against the directory field. For example, the
		// default "album" resolves to a subfolder named album inside that directory.
		if (!f.isAbsolute()) {
			f = IO.resolvePath(new File(directory), outputDirectory);
		}
		return f;
	}

	/**
	 * Sets the URL address of the album
	 *
	 * @param albumAddress
	 *          The URL address for the album
	 */
	public void setAlbumAddress(String albumAddress) {
		this.albumAddress = albumAddress;
	}

	/**
	 * Returns the URL address of the album
	 *
	 * @return Returns the URL address of the album
	 */
	public String getAlbumAddress() {
		return albumAddress;
	}

	/**
	 * Sets the number of rows in the index page
	 *
	 * @param newRows
	 *          See description
	 */
	public void setRows(int newRows) {
		int oldRows = rows;
		rows = newRows;
		firePropertyChange("rows", oldRows, newRows);
	}
	
	/**
	 * Returns the number of rows in the index page
	 *
	 * @return Returns the number of rows
	 */
  public int getRows() {
		return rows;
	}

	/**
	 * Sets the limit
	 *
	 * @param limit
	 *          The limit
	 */
	@Override
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Returns the limit
	 *
	 * @return Returns the limit
	 */
	@Unbound
	public int getLimit() {
		return limit;
	}

	/**
	 * Sets the image linking to use for this album
	 *
	 * @param newImageLinking
	 *          The image linking to use (options are LinkScaled, LinkOriginals,
	 *          and LinkOriginalsViaScaled)
	 */
	@Deprecated
	public void setImageLinking(String newImageLinking) {
		// Anything other than the two named values is treated as LinkScaled: scaled images are
		// made and originals are not included.
		switch (newImageLinking) {
		case "LinkOriginals":
			makeImages = false;
			includeOriginals = true;
			break;
		case "LinkOriginalsViaScaled":
			makeImages = true;
			includeOriginals = true;
			break;
		default:
			makeImages = true;
			includeOriginals = false;
		}
	}

	@Unbound
	@Deprecated
	public String getImageLinking() {
		// This is the inverse of setImageLinking. The combination where neither images nor
		// originals are made also reports LinkScaled.
		if (includeOriginals && makeImages) {
			return "LinkOriginalsViaScaled";
		} else if (includeOriginals) {
			return "LinkOriginals";
		} else {
			return "LinkScaled";
		}
	}

	/**
	 * Check if full size versions should be included in album or not. A user
	 * variable can override the global setting.
	 *
	 * @param ao
	 * @return True if full size image should be included
	 */
	private boolean includeOriginal(AlbumObject ao) {
		// Objects that use their original file never get a separate full-size copy. Otherwise
		// either the global flag or a per-object includeOriginal variable enables it, and that
		// variable must be Boolean.TRUE; the string "true" does not count.
		if (ao.isUseOriginal()) {
			return false;
		}
		return includeOriginals
				|| Boolean.TRUE.equals(ao.getVars().get("includeOriginal"));
	}

	/**
	 * Should the original images be copied over to the output dir
	 *
	 * @param newCopyOriginals
	 *          Copy the original images over to the output dir?
	 */
	public void setCopyOriginals(boolean newCopyOriginals) {
		this.copyOriginals = newCopyOriginals;
	}

	/**
	 * Should the original image files be copied over to the new generated album
	 *
	 * @return Returns the Copy flag
	 */
	public boolean isCopyOriginals() {
		return copyOriginals;
	}

	/**
	 * Get the web password for this album.
	 *
	 * @return Returns the web password
	 */
	public String getWebPassword() {
		return webPassword;
	}

	/**
	 * Set the web password for this album.
	 *
	 * @param webPassword
	 */
	public void setWebPassword(String webPassword) {
		this.webPassword = webPassword;
	}

	public boolean isVisibleOnProfilePage() {
		return visibleOnProfilePage;
	}

	public void setVisibleOnProfilePage(boolean visibleOnProfilePage) {
		this.visibleOnProfilePage = visibleOnProfilePage;
	}

	/**
	 * Sets the skin and initializes properties from its skin directory. When
	 * running headless, the skin's headless settings and hints are loaded.
	 */
	@Override
	@CallOrder(1)
	public void setSkin(String newSkin) {
		// A null skin name is rejected before any state changes, so skin and lastSkin keep their
		// previous values.
		if (newSkin == null) {
			throw new IllegalArgumentException("Passing null as skin name");
		}
		lastSkin = skin;
		skin = newSkin;
		skinDir = cfg.chainedSkinsDir.getFile(skin);
		srcResDir = new File(skinDir, "res");
		skinProperties = new SkinProperties(skinDir);
		slideModel = getSlideModel();
		scriptLanguage = resolveScriptLanguage(resolveScriptFile(skinDir, 
				"init"));
		// The class loader, script engine pool and compiled script cache are rebuilt only the
		// first time or when the skin name actually changes. Setting the same skin again keeps the
		// compiled scripts.
		if (classLoader == null || !newSkin.equals(lastSkin)) {
			scriptEnginePool=null;
			compiledScriptCache = new HashMap<File, Pair<Long, javax.script.CompiledScript>>();
			setClassLoader();
		}
		// When there is no frame, headless-settings.jap is loaded first and hints.jap is then
		// merged over it, so a key present in both takes its value from hints.jap. An IOException
		// is rethrown unchecked.
		if (context.getFrame() == null) { // Headless milenix, load skin hints
			try {
				Properties props = new Properties();
				File headlessSettingsFile = new File(skinDir, "headless-settings.jap");
				if (headlessSettingsFile.exists()) {
					MileNix.logger.log(Level.FINER,
							"Preparing album engine with settings from {0}",
							headlessSettingsFile);
					FileInputStream fis = new FileInputStream(headlessSettingsFile);
					props.load(fis);
					fis.close();
				}
				File hintsFile = new File(skinDir, "hints.jap");
				if (context.getFrame() == null && hintsFile.exists()) {
					MileNix.logger.log(Level.FINER,
							"Preparing album engine with hints from {0}", hintsFile);
					props.putAll(IO.readPropertyFile(hintsFile));

				}
				setProperties(props);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
		// The change event is fired only after the skin directory, properties, script language and
		// class loader have all been updated.
		firePropertyChange("skin", lastSkin, skin);
	}

	/**
	 * Retrieves the skin used for this album.
	 *
	 * @return Return the current skin used.
	 */
	@Override
	public String getSkin() {
		return skin;
	}

	/**
	 * Retrieves the previous skin.
	 *
	 * @return Return last skin used.
	 */
	@Unbound
	public String getLastSkin() {
		return lastSkin;
	}

	/**
	 * Gets the skin directory
	 *
	 * @return skin directory
	 */
	public File getSkinDir() {
		return skinDir;
	}

	/**
	 * Sets the page extension, which must contain a dot.
	 *
	 * @param newPageExtension
	 */
	public void setPageExtension(String newPageExtension) {
		// The dot may appear anywhere, and the check runs before trimming. For example "php" is
		// rejected while ".php" is accepted.
		if (newPageExtension.indexOf('.') == -1) {
			throw new IllegalArgumentException("Passing illegal page extension: "
					+ newPageExtension);
		}
		this.pageExtension = newPageExtension.trim();
	}

	/**
	 * Gets the page extension.
	 *
	 * @return Page extension
	 */
	public String getPageExtension() {
		return pageExtension;
	}

	/**
	 * Gets the directory where the album resource files reside
	 *
	 * @return Returns the resourceDirectory.
	 */
	public String getResourceDirectory() {
		return resourceDirectory;
	}

	/**
	 * Gets the directory where the thumbnails files resides
	 *
	 * @return Returns the thumbnail directory.
	 */
	public String getThumbnailDirectory() {
		return thumbDirectory;
	}

	/**
	 * Gets the directory where the closeup files resides
	 *
	 * @return Returns the closeup directory
	 */
	public String getCloseupDirectory() {
		return closeupDirectory;
	}

	/**
	 * Gets the directory where the slide files resides
	 *
	 * @return Returns the slide directory
	 */
	public String getSlideDirectory() {
		return slideDirectory;
	}

	/**
	 * Gets the prefix to prepend to thumbnail files
	 *
	 * @return Returns the thumbnailPrefix
	 */
	public String getThumbnailPrefix() {
		return thumbnailPrefix;
	}

	/**
	 * Gets the prefix to prepend to closeup files
	 *
	 * @return Returns the closeupPrefix
	 */
	public String getCloseupPrefix() {
		return closeupPrefix;
	}

	public boolean isReadMileNixMetaData() {
		return readMileNixMetaData;
	}

  public void setReadMileNixMetaData(boolean readMileNixMetaData) {
    this.readMileNixMetaData = readMileNixMetaData;
  }

  /**
   * Set if XMP content in images should be processed.
   */
  public void setReadXmp(boolean readXmp) {
    this.readXmp = readXmp;
  }

  public boolean isReadXmp() {
    return readXmp;
  }

  /**
   * Set if the JPEG Comment segment should be processed for caption/description.
   */
  public void setJpegComment(boolean newjpegComment) {
    jpegComment = newjpegComment;
  }

  /**
   * Get if the JPEG Comment segment should be processed for caption/description.
   */
  public boolean isJpegComment() {
    return jpegComment;
  }

  /**
   * Set if the IPTC comment should be processed for caption/description.
   */
  public void setIptcCaption(boolean newiptcCaption) {
    iptcCaption = newiptcCaption;
  }

  /**
   * Get if the IPTC comment should be processed for caption/description.
   */
  public boolean isIptcCaption() {
    return iptcCaption;
  }

  /**
   * Set if the EXIF User Comment segment should be processed for caption/description.
   */
  public void setExifUserComment(boolean newexifUserComment) {
    exifUserComment = newexifUserComment;
  }

  /**
   * Get if the EXIF User Comment segment should be processed for caption/description.
   */
  public boolean isExifUserComment() {
    return exifUserComment;
  }

  /**
   * Get the directory/picture name based option to create a title/caption.
   */
  public TitleSource getTitleSource() {
    return titleSource;
  }

  /**
   * Select if the directory/picture name should used to create a title/caption.
   */
  public void setTitleSource(TitleSource titleSource) {
    this.titleSource = titleSource;
  }

  /**
   * Set if high quality thumbnails should be generated or not
   */
  public void setHighQualityThumbs(boolean newhighQualityThumbs) {
    highQualityThumbs = newhighQualityThumbs;
  }

  public boolean isHighQualityThumbs() {
    return highQualityThumbs;
  }

  /**
   * Should milenix regenerate all pages and images despite there is no mods?
   */
  public boolean isForceProcessing() {
    return forceProcessing;
  }

  /**
   * Set to force milenix to regenerate all pages and images despite there is no mods.
   * 
   * @param forceProcessing set if the pages should be regenerated
   */
  public void setForceProcessing(boolean forceProcessing) {
    this.forceProcessing = forceProcessing;
  }

  /**
   * Explicitly set to force regeneration of videos.
   */
  @Unbound
  public boolean isForceVideoProcessing() {
    return forceVideoProcessing;
  }

  /**
   * Explicitly set to force regeneration of videos.
   */
  @Unbound
  public void setForceVideoProcessing(boolean forceVideoProcessing) {
    this.forceVideoProcessing = forceVideoProcessing;
  }

  /**
   * Set if jpegs always should be generated.
   * 
   * @deprecated Use setForceJPEGThumbs and setForceJPEGImages
   */
  @Deprecated
  public void setForceJPEGWriting(boolean force) {
    forceJPEGThumbs = force;
    forceJPEGImages = force;
  }

  /**
   * If thumbnails should be generated in JPEG format despite the picture format.
   */
  public boolean isForceJPEGThumbs() {
    return forceJPEGThumbs;
  }

  /**
   * Set if thumbnails should be generated in JPEG format despite the picture format.
   */
  public void setForceJPEGThumbs(boolean forceJPEGThumbs) {
    this.forceJPEGThumbs = forceJPEGThumbs;
  }

  /**
   * If pictures should be generated in JPEG format despite the type of the original picture.
   */
  public boolean isForceJPEGImages() {
    return forceJPEGImages;
  }

  /**
   * Set if pictures should be generated in JPEG format despite the type of the original picture.
   */
  public void setForceJPEGImages(boolean forceJPEGImages) {
    this.forceJPEGImages = forceJPEGImages;
  }

  /**
   * If the film icon is included in thumbs of videos
   */
  public boolean isSuperimposeFilmIcon() {
    return superimposeFilmIcon;
  }

  /**
   * Set if the film icon should included in thumbs of videos
   */
  public void setSuperimposeFilmIcon(boolean superimposeFilmIcon) {
    this.superimposeFilmIcon = superimposeFilmIcon;
  }

  /**
   * Set if EXIF ImageDescription segment should be used for caption/description.
   */
  public void setExifImageDescription(boolean newexifImageDescription) {
    exifImageDescription = newexifImageDescription;
  }

  /**
   * Get if EXIF ImageDescription segment should be used for caption/description.
   */
  public boolean isExifImageDescription() {
    return exifImageDescription;
  }

  /**
   * Ignored; the setting cannot be changed.
   */
  public void setIncludeDirectories(boolean newIncludeDirectories) {
    // Do nothing
  }

  /**
   * Returns true if subdirectories should be considered.
   */
  public boolean isIncludeDirectories() {
    return includeDirectories;
  }

  /**
   * Sets the variables originating from command line.
   * <p>
   * If the skin has an onload script, string values are converted to their data types.
   */
  @Override
  public void setUserVariables(Map newUserVariables) {
    userVariables = newUserVariables;
    // Check if evaluation is needed and run
    File f = resolveScriptFile(skinDir, "onload");
    if (f.exists()) {
      // Convert only the string values
      for (Iterator it = userVariables.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        if (e.getValue() instanceof String) {
          e.setValue(interpretDataType((String) e.getValue()));
        }
      }
    }
  }

  /**
   * Get the video processor (lazy-loaded).
   */
  public VideoProcessor getVideoProcessor() {
    if (videoProcessor == null) {
      videoProcessor = VideoProcessor.createInstance(this);
    } else {
      if (Config.getConfig().isVideoSupported()) {
        if (!(videoProcessor instanceof VideoProcessor.FfmpegVideoProcessor)) {
          videoProcessor = VideoProcessor.createInstance(this);
        }
      } else {
        if (videoProcessor instanceof VideoProcessor.FfmpegVideoProcessor) {
          videoProcessor = VideoProcessor.createInstance(this);
        }
      }
    }
    return videoProcessor;
  }

  /**
   * Get the video parameters object.
   */
  public Parameters getVideoParameters() {
    return getVideoProcessor().getVideoParameters();
  }

  /**
   * Set the video parameters.
   */
  public void setVideoParameters(Parameters videoParameters) {
    getVideoProcessor().setVideoParameters(videoParameters);
  }

  /**
   * Should the custom video settings be saved with this profile, or just continue to use the
   * current one.
   */
  public boolean isUseCustomVideoSettings() {
    return useCustomVideoSettings;
  }

  /**
   * Set whether the custom video settings set in this configuration should be saved with this
   * profile or if the current values should be kept.
   */
  public void setUseCustomVideoSettings(boolean useCustomVideoSettings) {
    this.useCustomVideoSettings = useCustomVideoSettings;
  }

  /**
   * Get the video quality.
   */
  public int getVideoQuality() {
    return getVideoProcessor().getVideoQuality();
  }

  /**
   * Set the video quality.
   */
  public void setVideoQuality(int videoQuality) {
    getVideoProcessor().setVideoQuality(videoQuality);
  }

  /**
   * Get the video resolution.
   */
  public VideoResolution getVideoResolution() {
    return getVideoProcessor().getVideoResolution();
  }

  /**
   * Set the video resolution.
   */
  public void setVideoResolution(VideoResolution videoResolution) {
    getVideoProcessor().setVideoResolution(videoResolution);
  }

  /**
   * Sets the variables originating from the skin-specific configuration dialog.
   */
  @Override
  public void setSkinVariables(Map newSkinVariables) {
    // Set all the data types
    Set<String> mappedVars = setDataTypes(newSkinVariables, getSkinProperties().getProperty("skinModel", "SkinModel"));

    // Convert the rest
    Iterator it = newSkinVariables.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry) it.next();
      // Convert non-data typed and string values
      if (!mappedVars.contains((String) e.getKey()) && e.getValue() instanceof String) {
        e.setValue(interpretDataType((String) e.getValue()));
      }
    }

    skinVariables = newSkinVariables;

    // Update the theme image size if not having a configurable choice
    if (!getSkinProperties().isEditableThemeImageSize()) {
      setThemeImageSize((String) skinVariables.get(skinProperties.getThemeImageSizeName()));
    }
  }

  private static void printClassLoaders(ClassLoader loader) {
    for (; loader != null; loader = loader.getParent()) {
      System.out.println(loader);
      if (loader instanceof URLClassLoader) {
        for (URL u : ((URLClassLoader) loader).getURLs()) {
          System.out.println("\t" + u);
        }
      }
    }
  }

  /**
   * Try to load Beanshell class (using skin or internal resources).
   * 
   * @param className name of the class to load
   */
  private Class smartLoadClass(String className) throws ClassNotFoundException {
    try {
      if (classLoader == null) {
        setClassLoader();
      }
      return classLoader.loadClass(className);
    } catch (ClassNotFoundException ex) {
      // Not a Java class
      InputStream in = null;
      try {
        // Set up a Beanshell interpreter
        if (interpreter == null) {
          initInterpreter();
        }

        if (!interpreter.getClassManager().classExists(className)) {
          // Try to load resources from the skin if any
          in = interpreter.getClassManager().getResourceAsStream("/" + className.replace('.', '/') + ".java");
          if (in == null) {
            throw ex;
          }
          interpreter.eval(new InputStreamReader(in));
        }
        // Get the class
        return interpreter.getNameSpace().getClass(className);
      } catch (UtilEvalError | EvalError ex1) {
        throw new RuntimeException(ex1);
      } finally {
        try {
          if (in != null) {
            in.close();
          }
        } catch (IOException e) {
        }
      }
    }
  }

  Set<String> setDataTypes(Map vars, String modelClassName) {
    Set<String> names = new HashSet<>();

    try {
      Class modelClass = smartLoadClass(modelClassName);
      Object instance = modelClass.getDeclaredConstructor().newInstance();
      return setDataTypes(vars, instance, true);
    } catch (ClassNotFoundException e) {
      return names;
    } catch (ReflectiveOperationException ex) {
      throw new RuntimeException(ex);
    } catch (UnsupportedClassVersionError err) {
      throw new UnsupportedClassVersionError("The " + skin + " skin requires a more recent Java version)");
    }
  }

  /**
   * Populate an object with values from a map.
   * 
   * @param vars The map with variable values (updated with the typed values)
   * @param template An object instance created from a Beanshell class
   * @param includeDefaults If <code>true</code>, fields missing in the map are added with the
   *        object's values, otherwise only mapped ones are written back
   * @return The set of field names written back to the map
   */
  Set<String> setDataTypes(Map vars, Object template, boolean includeDefaults) {
    String name = null;
    Set<String> names = new HashSet<>();

    try {
      Class modelClass = template.getClass();
      for (Field f : modelClass.getFields()) {
        // Get the name value
        name = f.getName();
        // Ignore internal fields
        if (name.startsWith("_bsh")) {
          continue;
        }

        Object value;
        if (vars.containsKey(name)) {
          // Found mapping
          value = vars.get(name);
          // Force the data type to match
          Class currentType = value.getClass();
          Class modelType = f.getType();
          if (currentType.equals(modelType)) {
            // Same class?
            f.set(template, value);
          } else {
            try {
              String stringValue = value.toString();
              if (stringValue.length() > 0) {
                if (modelType.equals(boolean.class)) {
                  f.setBoolean(template, Boolean.parseBoolean(stringValue));
                } else if (modelType.equals(byte.class)) {
                  f.setByte(template, Byte.parseByte(stringValue));
                } else if (modelType.equals(char.class)) {
                  f.setChar(template, stringValue.charAt(0));
                } else if (modelType.equals(double.class)) {
                  f.setDouble(template, Double.parseDouble(stringValue));
                } else if (modelType.equals(float.class)) {
                  f.setFloat(template, Float.parseFloat(stringValue));
                } else if (modelType.equals(int.class)) {
                  f.setInt(template, Integer.parseInt(stringValue));
                } else if (modelType.equals(long.class)) {
                  f.setLong(template, Long.parseLong(stringValue));
                } else if (modelType.equals(short.class)) {
                  f.setShort(template, Short.parseShort(stringValue));
                } else if (modelType.isEnum()) {
                  f.set(template, Enum.valueOf(modelType, stringValue));
                }
              }
            } catch (IllegalArgumentException ex) {
              // Value does not fit for the given type, fall back on the model default
              MileNix.logger.fine("Illegal value given for \"" + name + "\": " + ex.getMessage() + ". Reverting to SkinModel default: " + f.get(template));
            }
          }
        }

        if (vars.containsKey(name) || includeDefaults) {
          // Read value from object, set default value if needed and set back value
          Object res = f.get(template);
          if (res == null) {
            res = "";
          }
          vars.put(name, res);
          names.add(name);
        }
      }
      return names;
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    } catch (UnsupportedClassVersionError err) {
      throw new UnsupportedClassVersionError("The " + skin + " skin requires a more recent Java version)");
    }
  }

  /**
   * Set the variables from the specified properties. Those variables that are accessible through
   * this object.
   * 
   * @param props a properties object, presumably containing variable setting as well.
   * @see MileNixUtilities#getSkinVariables
   */
  @Override
  public void setProperties(Properties props) {
    BeanBinder.setProperties(this, props);
    Map sv = new HashMap<>(skinVariables);
    sv.putAll(MileNixUtilities.getSkinVariables(props));
    setSkinVariables(sv);
    Map uv = getUserVariables();
    uv.putAll(MileNixUtilities.getUserVariables(props));
    setUserVariables(uv);
  }

  private static Object interpretDataType(Object o) {
    if (!(o instanceof String)) {
      // Not a string, just leave it alone
      return o;
    }
    // First, check if it's perhaps already a generated string...
    String s = (String) o;
    if (s.indexOf('\u0000') == '"' && s.length() >= 2) {
      // Looks promising...
      return s.substring(1, s.length() - 2);
    }
    if (s.equals("true")) {
      return true;
    }
    if (s.equals("false")) {
      return false;
    }
    try {
      Integer i = Integer.valueOf(s);
      return i;
    } catch (NumberFormatException e) {
      // Try as floating point number
      try {
        Double d = Double.valueOf(s);
        // Accept if 'round trip' values is kept
        if (!s.equals(d.toString())) {
          return s;
        }
        return d;
      } catch (NumberFormatException e1) {
        return s;
      }
    }
  }

  @Override
  public Map getUserVariables() {
    return userVariables;
  }

  @Override
  public Map getSkinVariables() {
    return skinVariables;
  }

  /**
   * Set the upload remote directory.
   */
  public void setRemoteDirectory(String newRemoteDirectory) {
    remoteDirectory = newRemoteDirectory.trim().replace('\\', '/');
  }

  /**
   * Get the upload remote directory.
   */
  public String getRemoteDirectory() {
    // For a new bean, default to the album's name
    String rd = remoteDirectory;
    if (currentProject != null) {
      if ("VALUE_UNSET".equals(remoteDirectory)) {
        rd = currentProject.getName();
      }
    }
    return rd;
  }

  /**
   * Set the name of the current account profile, or none if no profiles are used.
   */
  public void setAccountProfileName(String newAccountProfileName) {
    String oldName = accountProfileName;
    accountProfileName = newAccountProfileName;
    firePropertyChange("accountProfileName", oldName, newAccountProfileName);
  }

  /**
   * Get the name of the current account profile.
   */
  public String getAccountProfileName() {
    return accountProfileName;
  }

  /**
   * Set if the files generated should be written in reverse order.
   */
  public void setReverseOrder(boolean newReverseOrder) {
    reverseOrder = newReverseOrder;
  }

  /**
   * Get whether the files generated should be written in reverse order.
   */
  public boolean isReverseOrder() {
    return reverseOrder;
  }

  /**
   * Set whether files should be interpreted in a certain encoding.
   */
  public void setTextEncoding(String newTextEncoding) {
    textEncoding = newTextEncoding;
    System.setProperty("milenix.file.encoding", textEncoding);
  }

  /**
   * Get whether files should be interpreted in a certain encoding.
   */
  public String getTextEncoding() {
    return textEncoding;
  }

  /**
   * Set if html pages should be written in UTF-8.
   */
  public void setWriteUTF8(boolean newWriteUTF8) {
    writeUTF8 = newWriteUTF8;
  }

  /**
   * Get whether html pages should be written in UTF-8.
   */
  public boolean isWriteUTF8() {
    return writeUTF8;
  }

  /**
   * Set whether to sort directories before pages or not.
   */
  public void setDirectoriesFirst(boolean newDirectoriesFirst) {
    directoriesFirst = newDirectoriesFirst;
  }

  /**
   * Get whether to sort directories before pictures or not.
   */
  public boolean isDirectoriesFirst() {
    return directoriesFirst;
  }

  public void setIgnorePattern(String ignorePattern) {
    this.ignorePattern = ignorePattern;
  }

  public String getIgnorePattern() {
    return ignorePattern;
  }

  public void setIncludePattern(String includePattern) {
    this.includePattern = includePattern;
  }

  public String getIncludePattern() {
    return includePattern;
  }

  private static Object primitiveWrapper(Object val) {
    if (val instanceof Integer) {
      return new Primitive((Integer) val);
    }

    if (val instanceof Long) {
      return new Primitive((Long) val);
    }

    if (val instanceof Short) {
      return new Primitive((Short) val);
    }

    if (val instanceof Byte) {
      return new Primitive((Byte) val);
    }

    if (val instanceof Character) {
      return new Primitive((Character) val);
    }

    if (val instanceof Double) {
      return new Primitive((Double) val);
    }

    if (val instanceof Float) {
      return new Primitive((Float) val);
    }

    if (val instanceof Boolean) {
      return new Primitive((Boolean) val);
    }

    if (val instanceof BigInteger) {
      return new Primitive((BigInteger) val);
    }

    if (val instanceof BigDecimal) {
      return new Primitive((BigDecimal) val);
    }

    return val;
  }

  /**
   * Adds a map of variables into the interpreter's namespace.
   * 
   * @deprecated
   */
  @Deprecated
  public static void setVars(Map<String, Object> variables, Interpreter interpreter) throws ScriptException {
    try {
      for (Map.Entry<String, Object> e : variables.entrySet()) {
        String name = e.getKey();
        if (name.indexOf('.') != -1) {
          // Dummy error trap as 2-level variables are not allowed in Beanshell
          continue;
        }
        interpreter.set(name, primitiveWrapper(e.getValue()));
      }
    } catch (EvalError e) {
      throw new ScriptException(e);
    }
  }

  /**
   * Adds a map of variables into the engine's bindings.
   */
  public static void setVars(Map<String, Object> variables, ScriptEngine engine) {
    Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
    for (Map.Entry<String, Object> e : variables.entrySet()) {
      String name = e.getKey();
      if (name.indexOf('.') != -1) {
        // Dummy error trap as 2-level variables are not allowed in Beanshell
        continue;
      }
      Object val = e.getValue();
      if (engine instanceof BshScriptEngine) {
        bindings.put(name, primitiveWrapper(val));
      } else {
        bindings.put(name, val);
      }
    }
  }

  /**
   * Push Scope to ScriptEngine bindings. Should ideally be a temporary context as these bindings
   * usually maps only to the EngineScope bindings.
   */
  static synchronized void pushVars(Scope scope, ScriptEngine engine) {
    try (Profiler.Sample _s = Profiler.profile()) {
      Map<String, Object> inner = scope.getMap();
      Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);

      if (!(engine instanceof BshScriptEngine) && "Globals" != scope.getName()) {
        // JavaScript engine won't allow primitives
        bindings.putAll(inner);
        return;
      }

      // Beanshell will only allow Primitives in a public Field, so we need to wrap these in the
      // primitive wrapper class
      for (Map.Entry<String, Object> e : inner.entrySet()) {
        String name = e.getKey();
        if (name.indexOf('.') != -1) {
          // Dummy error trap as 2-level variables are not allowed in Beanshell
          continue;
        }
        Object val = e.getValue();
        if (engine instanceof BshScriptEngine) {
          bindings.put(name, primitiveWrapper(val));
        } else {
          bindings.put(name, val);
        }
      }
    }
  }

  /**
   * Remove Scope from ScriptEngine bindings and re-add previous scope.
   */
  static Scope popVars(Scope scope, ScriptEngine engine) {
    try (Profiler.Sample _s = Profiler.profile()) {
      Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
      Map<String, Object> inner = scope.getMap();
      Scope outer = scope.getOuter();
      Map<String, Object> toReAdd = new HashMap<>();
      for (String key : inner.keySet()) {
        if (outer != null && outer.containsKey(key)) {
          toReAdd.put(key, outer.get(key));
        }
      }
      if (bindings instanceof ScriptObjectMirror) {
        // Special handling for Nashorn
        inner.keySet().forEach(((ScriptObjectMirror) bindings)::remove);
      } else {
        for (String key : inner.keySet()) {
          bindings.remove(key);
        }
      }
      if (engine instanceof BshScriptEngine) {
        // Beanshell will only allow Primitives in a public Field, so we need to wrap these in the
        // primitive wrapper class
        for (Map.Entry<String, Object> e : toReAdd.entrySet()) {
          bindings.put(e.getKey(), primitiveWrapper(e.getValue()));
        }
      } else {
        // JavaScript engine won't allow primitives
        bindings.putAll(toReAdd);
      }
      return outer;
    }
  }

  /**
   * Sets the object used by scripts.
   */
  public void setUsing(Object using) {
    this.using = using;
  }

  /**
   * Returns the scaling method.
   */
  public String getScalingMethod() {
    return scalingMethod;
  }

  public void setScalingMethod(String scalingMethod) {
    this.scalingMethod = scalingMethod;
  }

  /**
   * Sets the type of custom scaling to use for smooth scaling.
   */
  public void setSmoothScalingType(CustomScaler.Type smoothScalingType) {
    this.smoothScalingType = smoothScalingType;
  }

  /**
   * Get the type of custom scaling used for smooth scaling.
   */
  public CustomScaler.Type getSmoothScalingType() {
    return smoothScalingType;
  }

  public boolean isAcceleratedScaling() {
    return acceleratedScaling;
  }

  public void setAcceleratedScaling(boolean hardwareScaling) {
    this.acceleratedScaling = hardwareScaling;
  }

  /**
   * Get the chaining type of directories.
   */
  public DirectoryChaining getDirectoryChaining() {
    return directoryChaining;
  }

  /**
   * Set the chaining type of directories.
   */
  public void setDirectoryChaining(DirectoryChaining directoryChaining) {
    // Set and reset the fetched directory list.
    this.directoryChaining = directoryChaining;
    chainedObjects = null;
  }

  /**
   * Chain directories boolean value. Use {@link #getDirectoryChaining} instead.
   */
  @Unbound
  public boolean isChainDirectories() {
    return directoryChaining != DirectoryChaining.NO_CHAINING;
  }

  /**
   * Set (or unset) chain directories boolean.
   * 
   * @deprecated use {@link #setDirectoryChaining}
   */
  @Deprecated
  public void setChainDirectories(boolean chain) {
    directoryChaining = chain ? DirectoryChaining.FULL_TREE : DirectoryChaining.NO_CHAINING;
  }

  /**
   * Get the credit text selected for this album.
   */
  public CreditText getCreditText() {
    if (creditText == null) {
      // Pick a random credit text
      creditText = CreditText.values()[(int) (Math.random() * CreditText.values().length)];
    }
    return creditText;
  }

  public void setCreditText(CreditText creditText) {
    this.creditText = creditText;
  }

  /**
   * Get an object factory for the current bean.
   * <p>
   * The factory generates object using the creation rules currently set in this bean
   * </p>
   * 
   * @see AlbumObjectFactory
   */
  public AlbumObjectFactory getFactory() {
    if (factory == null) {
      factory = removeDiacritics ? new NoDiacriticsAlbumObjectFactory(this) : new AlbumObjectFactory(this);
      factory.setIncludeMissing(false);
    }
    return factory;
  }
}
