package se.dradedex.milenix;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.script.ScriptException;

import net.milenix.ObjectException;
import net.milenix.util.Profiler;
import net.milenix.util.Work;
import net.milenix.views.View;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.io.FileTreeCollection;
import se.dradedex.milenix.structure.LimitTransformer;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.milenix.structure.Transformer;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Unbound;

/**
 * Responsible for rendering the album. Holds properties specific for this
 * album.
 */
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

    /**
     * Groups the filter stages that make up each image settings hash: stages 1-2 apply to all
     * images, 3 to closeups, 4-5 to thumbnails and 6-7 to folder thumbnails.
     */
    private enum ImageCategory {
        ALL(1, 2), CLOSEUP(3), THUMBNAIL(4, 5), FOLDER_THUMB(6, 7);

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

    private boolean smartMake;

    private final Config cfg = Config.getConfig();

    private Map album;

    Scope globalVariables;
    Template indexTemplate;
    Template slideTemplate;
    public AST indexAST;
    public AST slideAST;
    private ASTCache astCache = new ASTCache();

    private AtomicInteger processedFiles = new AtomicInteger(0);
    private int totalFiles;
    private String directory = "";
    private String thumbSize = "124x124";
    private String imageSize = "640x480";
    /**
     * Number of threads in each album making pool.
     */
    private int cpuCores = calculateDefaultThreads();

    private boolean slides = true;
    private int albumWidth = 560;
    private int albumHeight = 420;

    private Set<String> contributors = new HashSet<>();

    private Runnable onMakeStarted;
    private AlbumProject currentProject;

    private final Stopwatch stopwatch = new Stopwatch();

    private boolean imagesProcessed = false;

    private MileNixContext context;

    private String dateFormat = "";
    private boolean subdirs = true;
    private String indexPageName = "index";
    private String framesetPageName;
    private String outputDirectory = "album";
    private String resourceDirectory = "res";
    private boolean includeDirectories = true;
    private boolean frames;
    private LinkedList<JAFilterNode> filters = new LinkedList<>();
    private DateFormat df = new SafeSimpleDateFormat();
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File resDir;
    public File srcResDir;
    private File rootImageDir;
    private AlbumObjectFactory factory;
    transient AlbumObject root;
    File rootOutputDir;
    private PageNamer pageNamer;
    private FileNamer fileNamer;
    private ChainedObjects chainedObjects = null;
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    private JSONMaker jsonMaker;

    ExecutorService threadPool = null;
    Scope indexVariables;

    private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;
    ASTEvaluator evaluator;
    private long lastMadeDate;
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    private String videoSettingsHash;
    private String lastVideoSettingsHash;
    private String folderThumbSettingsHash;
    AlbumObject[] currentObjects;
    AlbumObject[] reallyAllObjects;

    /**
     * ASTs are cached per File or Section and built against the globalVariables current at the
     * first lookup. A fresh cache is created on every preparation because globalVariables is
     * replaced.
     */
    public class ASTCache {
        public void clear() {
            cache = new HashMap<>();
        }

        private Map<Object, AST> cache = new HashMap<>();

        public AST get(File f) throws IOException, ElementException {
            AST ast = cache.get(f);
            if (ast == null) {
                ast = new AST(AlbumBean.this,
                        new Template(LinkFile.getResolvedTarget(f, AlbumBean.this))
                                .toSection(globalVariables));
                cache.put(f, ast);
            }
            return ast;
        }

        public AST get(Section sec) throws ElementException {
            AST ast = cache.get(sec);
            if (ast == null) {
                ast = new AST(AlbumBean.this, new Template(sec).toSection(globalVariables));
                cache.put(sec, ast);
            }
            return ast;
        }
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
        myAssert(directory != null, Msg.get("engine.missingDirectoryError"));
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
}
