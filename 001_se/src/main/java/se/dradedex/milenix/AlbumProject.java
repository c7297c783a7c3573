/*
 * Ties a project settings file (a ".jap" file, or a folder holding milenix-settings.jap) to the
 * root album object built from its "directory" setting. Settings are imported and cached, and
 * imported again when the file is newer than the last read or when hints are first asked for.
 * Icons and root properties reach callers through callbacks: cached values at once on the caller's
 * thread, otherwise loaded on iconLoaderPool and delivered on the Swing thread. A counter of
 * running jobs drives workingProperty. Equality follows the project file, and the object offers
 * itself for drag and drop.
 */
package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import net.milenix.undo.UndoHandler;

import se.dradedex.component.RetinaIcon;
import se.dradedex.util.IO;

/**
 * Wrapper for root AlbumObject
 */
public class AlbumProject implements Transferable {
  public static final String PROJECT_EXTENSION = ".jap";
  public static final String PROJECT_FILE_NAME = "milenix-settings" + PROJECT_EXTENSION;
  /**
   * Used by the root-object constructor when it gets no project file.
   */
  static final File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");
  public static final DataFlavor ALBUM_PROJECT_FLAVOR = new DataFlavor(AlbumProject.class, "Album Project");
  private static final DataFlavor[] FLAVORS = { ALBUM_PROJECT_FLAVOR };

  /**
   * Each call makes a new factory and engine; files that fail to load are skipped and printed only
   * in debug mode.
   */
  public static List<AlbumProject> getRecentProjects() {
    ArrayList<AlbumProject> projects = new ArrayList<>();
    AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
    factory.setUndoNotifier(UndoHandler.getInstance());

    for (File f : RecentProjectFiles.getInstance().getFiles()) {
      try {
        projects.add(new AlbumProject(f, factory));
      } catch (IOException ex) {
        if (Config.getConfig().isDebugMode()) {
          System.err.println("Can't list project " + f);
        }
      }
    }
    return projects;
  }
  /**
   * Size in points; getRetinaIcon doubles it to 56x56 pixels.
   */
  static final Dimension iconSize = new Dimension(28, 28);
  private File projectFile;
  private boolean hintsIncluded;
  private Properties props;
  /**
   * Wall-clock time of the last import, compared with the file's modification time.
   */
  private long lastRead;
  private AlbumObject root;
  /**
   * Creation order from addedCounter; only the file constructor assigns it, so the other
   * constructor leaves 0.
   */
  private int addedCount;
  /**
   * Number of running jobs; workingProperty is bound to it being greater than 0.
   */
  private final IntegerProperty workersProperty = new SimpleIntegerProperty(0);
  public final BooleanProperty workingProperty = new SimpleBooleanProperty();
  public final BooleanProperty newObjectsProperty = new SimpleBooleanProperty(false);
  public final ObjectProperty<Throwable> lastExceptionProperty = new SimpleObjectProperty<>();

  public AlbumProject(File projectFile) throws IOException {
    this(projectFile, MileNixContext.getInstance().getAlbumObjectfactory());
  }

  /**
   * A folder is replaced by its milenix-settings.jap if one exists. A missing "directory" setting
   * throws IOException, and a directory that no longer exists falls back to the project file's
   * folder.
   */
  public AlbumProject(File projectFile, AlbumObjectFactory factory) throws IOException {
    if (projectFile.isDirectory()) {
      // Look for a project file
      File f = new File(projectFile, PROJECT_FILE_NAME);
      if (f.exists()) {
        projectFile = f;
      }
    }
    this.projectFile = projectFile;

    workingProperty.bind(workersProperty.greaterThan(0));

    String directory = getProperties(false).getProperty("directory");
    if (directory == null) {
      throw new IOException("Project file " + projectFile + " doesn't point to a valid mileNix project");
    }
    File imageDir = new File(directory);
    if (!imageDir.exists()) {
      // Fall back to the folder of the project file
      imageDir = projectFile.getParentFile();
    }
    root = factory.createInstance(imageDir);
    addedCount = addedCounter++;
  }
  private static int addedCounter = 0;

  /**
   * A null file becomes defaultProjectFile; root is kept only if the resulting file is non-null.
   */
  public AlbumProject(File projectFile, AlbumObject root) {
    if (projectFile == null) {
      projectFile = defaultProjectFile;
    }
    this.projectFile = projectFile;
    workingProperty.bind(workersProperty.greaterThan(0));
    this.root = projectFile != null ? root : null;
  }

  public Properties getProperties() throws IOException {
    return getProperties(true);
  }

  /**
   * Example: the constructor reads without hints, then the first getProperties() imports again
   * with hints and sets hintsIncluded; after that the cache is used until the file's time passes
   * lastRead.
   */
  public Properties getProperties(boolean includeHints) throws IOException {
    if (props == null || projectFile.lastModified() > lastRead || (includeHints && !hintsIncluded)) {
      props = MileNixUtilities.importProject(projectFile, includeHints);
      lastRead = System.currentTimeMillis();
      if (includeHints) {
        hintsIncluded = true;
      }
    }
    return props;
  }

  public AlbumObject getRootFolder() {
    return root;
  }

  private Icon getRetinaIcon(AlbumObject ao, Dimension pointBounds) throws IOException {
    // Double size for retina
    Dimension bounds = new Dimension(pointBounds.width * 2, pointBounds.height * 2);
    ImageIcon icon = ao.getRepresentingIcon(bounds, true, false);
    return new RetinaIcon(icon.getImage());
  }

  /**
   * Cached project icon, cleared by invalidateIcon so the next forIcon reloads it.
   */
  Icon icon;
  /**
   * Root properties read during loadIcon.
   */
  AlbumObjectProperties cachedProperties;

  public void invalidateIcon() {
    icon = null;
  }

  /**
   * The Boolean is true when the consumer is called at once on the caller's thread and false when
   * called later on the Swing thread. Without a cached icon, the placeholder comes first; if
   * loading fails, only the placeholder is delivered.
   */
  public void forIcon(BiConsumer<Icon, Boolean> consumer) {
    if (icon != null) {
      consumer.accept(icon, true);
    } else {
      consumer.accept(newAlbumProjectIcon, true);
      AlbumObject.iconLoaderPool.submit(() -> {
        if (icon == null) {
          icon = loadIcon();
        }
        if (icon != null) {
          SwingUtilities.invokeLater(() -> consumer.accept(icon, false));
        }
      });
    }
  }

  /**
   * Uses the root's representing object; an IOException leaves icon null so the default stays.
   */
  private Icon loadIcon() {
    if (icon == null) {
      AlbumObject ao = getRootFolder();
      if (ao != null) {
        AlbumObjectProperties props = ao.getProperties();
        cachedProperties = props;
        AlbumObject rep = ao.getRepresentingAlbumObject(true);
        if (rep != null) {
          try {
            icon = getRetinaIcon(rep, iconSize);
          } catch (IOException e) {
            // No icon, use default
          }
        }
      }
    }
    return icon;
  }

  /**
   * peekProperties being non-null means the root's properties are already loaded, so they are
   * handed over at once; with a null root the consumer is never called.
   */
  public void forRootProperties(BiConsumer<AlbumObjectProperties, Boolean> consumer) {
    if (root != null) {
      if (((AlbumObjectImpl)root).peekProperties() != null) {
        consumer.accept(root.getProperties(), true);
      } else {
        AlbumObject.iconLoaderPool.submit(() -> {
          AlbumObjectProperties rootProps = root.getProperties();
          SwingUtilities.invokeLater(() -> consumer.accept(rootProps, false));
        });
      }
    }
  }

  public static final ImageIcon newAlbumProjectIcon = Icons.getIcon("big.newAlbumProject");

  /**
   * Two projects are equal when their project files are equal (or both null); root and settings
   * are ignored, and hashCode uses the same field.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AlbumProject other = (AlbumProject) obj;
    if (this.projectFile != other.projectFile && (this.projectFile == null || !this.projectFile.equals(other.projectFile))) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 3;
    hash = 29 * hash + (this.projectFile != null ? this.projectFile.hashCode() : 0);
    return hash;
  }

  public String getName() {
    return getName(projectFile);
  }

  /**
   * Example: /data/Trip/milenix-settings.jap gives "Trip"; any other file name goes through
   * IO.baseName. A relative path with no parent is made canonical to find its folder.
   */
  public static String getName(File projectFile) {
    if (projectFile == null) {
      return Msg.get("newproject.defaultName");
    } else if (!projectFile.getName().equals(PROJECT_FILE_NAME)) {
      // Not default name
      return IO.baseName(projectFile);
    } else {
      File parent = projectFile.getParentFile();
      if (parent == null) {
        try {
          parent = projectFile.getCanonicalFile().getParentFile();
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
      }
      return parent.getName();
    }
  }

  public int getAddedCount() {
    return addedCount;
  }

  /**
   * File.lastModified gives 0 for a missing file, so this is never negative.
   */
  public long getLastModified() {
    long last = 0;
    last = Math.max(last, getProjectFile().lastModified());
    return last;
  }

  /**
   * Example: /data/albums/Trip/milenix-settings.jap gives "albums/Trip", and
   * /data/albums/Trip/summer.jap gives "albums/Trip/summer.jap".
   */
  public String getLongName() {
    if (projectFile == null) {
      return Msg.get("newproject.defaultName");
    } else {
      File parent = projectFile.getParentFile();
      String longName = "";
      String projectFileName = "";
      if (!projectFile.getName().equals(PROJECT_FILE_NAME)) {
        // Not default name
        projectFileName = File.separatorChar + projectFile.getName();
      }
      if (parent.getParentFile() == null) {
        longName += parent.getName() + projectFileName;
      } else {
        longName += parent.getParentFile().getName() + File.separatorChar + parent.getName() + projectFileName;
      }
      return longName;
    }
  }

  public File getProjectFile() {
    return projectFile;
  }

  public void setProjectFile(File projectFile) {
    this.projectFile = projectFile;
  }

  public void setRootFolder(AlbumObject root) {
    this.root = root;
  }

  /**
   * Returns null without "outputDirectory". A relative path is resolved against the root folder;
   * example: "site" with no other settings gives <root>/site/index.html.
   */
  public File getIndexFile() throws IOException {
    getProperties();
    String outputDirectory = props.getProperty("outputDirectory");
    if (outputDirectory == null) {
      // No output directory set
      return null;
    }
    File dir = new File(outputDirectory);
    if (!dir.isAbsolute()) {
      dir = new File(root.getFile(), outputDirectory);
    }
    return new File(dir, (String) props.getOrDefault("indexPageName", "index") + props.getOrDefault("pageExtension", ".html"));
  }

  @Override
  public String toString() {
    return "Project {" + projectFile.getAbsolutePath() + "}";
  }

  public synchronized void workStarted() {
    workersProperty.set(workersProperty.get() + 1);
  }

  /**
   * Extra calls stop at zero instead of making the count negative.
   */
  public synchronized void workDone() {
    if (workersProperty.get() > 0) {
      workersProperty.set(workersProperty.get() - 1);
    }
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return FLAVORS;
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return Arrays.asList(FLAVORS).contains(flavor);
  }

  /**
   * The project itself is the transfer data, not a copy.
   */
  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    if (flavor.equals(ALBUM_PROJECT_FLAVOR)) {
      return this;
    }
    throw new UnsupportedFlavorException(flavor);
  }
}
