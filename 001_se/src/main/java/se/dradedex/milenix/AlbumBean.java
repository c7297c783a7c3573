package se.dradedex.milenix;
import bsh.Interpreter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.milenix.OutputFormat;
import net.milenix.Variant;
import net.milenix.jlibraw.RAWImageReadParam;
import net.milenix.util.WorkerPool;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.Unbound;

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
            return ScriptLanguage.valueOf(skinProperties.getProperty("scriptLanguage", ScriptLanguage.BEANSHELL.getLookupName()));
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
}
