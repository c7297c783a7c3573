package se.dradedex.milenix;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.script.ScriptException;
import net.milenix.util.Profiler;
import se.dradedex.io.CachedFile;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;
import se.dradedex.util.TargetPage;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
  private final Config cfg = Config.getConfig();

  Template slideTemplate;
  private AtomicInteger processedFiles = new AtomicInteger(0);
  private boolean processFolderThumbs = false;
  Dimension folderThumbDim = null;
  private int limit = 0;
  private ThemeImageProcessor themeImageProcessor = null;
  private boolean subdirs = true;
  private boolean updatedDirsOnly = false;
  private String style = "Dark.css";
  private String thumbDirectory = "thumbs";
  private String slideDirectory = "slides";
  private boolean includeDirectories = true;
  private String textEncoding;
  private boolean writeUTF8 = true;
  public File skinDir = cfg.chainedSkinsDir.getFile(skin);
  private File slidesDir;
  private File thumbsDir;
  private File resDir;
  public File srcResDir;
  private File rootImageDir;
  File rootOutputDir;
  private PageNamer pageNamer;

  ExecutorService threadPool = null;
  int indexNum;
  ASTEvaluator evaluator;
  private boolean createHardLinks;
  private long lastMadeDate;
  AlbumObject[] currentObjects;
  AlbumObject[] reallyAllObjects;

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
}
