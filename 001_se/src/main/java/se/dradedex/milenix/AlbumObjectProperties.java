/*
 * Keeps an album object's metadata as a string-keyed map and persists it as XML with XMLEncoder
 * and XMLDecoder in a ".info" file located by getPropertyFile. Both constructors run init, which
 * loads from disk and, for a directory with no readable file, seeds the title from the folder
 * properties. get, containsKey, keySet and loadUI first call ensureClean, which reloads when the
 * engine's skin differs from the skin seen at the last successful load. store drops entries equal
 * to the engine's defaults, deletes the file when nothing is left, and then fires a "properties"
 * change to listeners.
 */
package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.logging.Level;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import net.milenix.util.Profiler;

import org.netbeans.editor.WeakPropertyChangeSupport;

import se.dradedex.io.RenamedFile;
import se.dradedex.milenix.io.VirtualDirectory;
import se.dradedex.util.Debug;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.MapBinder;

/**
 * Properties for an AlbumObject
 */
public class AlbumObjectProperties {
  // Properties
  public static final String TITLE = "title";
  public static final String TAGS = "tags";
  public static final String RATING = "rating";
  public static final String FLAG = "flag";
  public static final String KEYWORDS = "keywords";
  public static final String FILTER_LIST = "filterList";
  public static final String INCLUDE_ORIGINAL = "includeOriginal";
  public static final String USE_ORIGINAL = "useOriginal";
  public static final String HIDDEN = "hidden";
  public static final String ORIGINAL_PATH = "originalPath";
  public static final String ORIGINAL_HASH = "originalHash";
  public static final String IMAGE_SETTINGS_HASH = "imageSettingsHash";
  public static final String VIDEO_SETTINGS_HASH = "videoSettingsHash";
    public static final String FOLDER_THUMB_SETTINGS_HASH = "folderThumbSettingsHash";
  public static final String SETTINGS_HASH = "settingsHash";
  public static final String PROJECT_SETTINGS = "projectSettings";
  public static final String CREATED_DATE = "createdDate";
  public static final String LAST_MADE_DATE = "lastMadeDate";
  public static final String FIRST_PUBLISHED_DATE = "firstPublishedDate";
  public static final String LAST_PUBLISHED_DATE = "lastPublishedDate";
  public static final String LAST_BACKUP_DATE = "lastBackupDate";
  public static final String REMOTE_PATH = "remotePath";
  public static final String ACCOUNT_PROFILE_NAME = "accountProfileName";
  public static final String ALBUM_URL = "albumURL";
  public static final String WIDGETS = "widgets";
    public static final String WIDGETS_LOCAL_CHANGE = "widgetsLocalChange";
  public static final String ALBUM_ID = "albumId";
  public static final String ORIENTATION = "orientation";
  public static final String VIDEO_DURATION = "videoDuration";
  public static final String VIDEO_POSITION = "videoPosition";
  public static final String VIDEO_FPS = "videoFPS";
  public static final String VIDEO_WIDTH = "videoWidth";
  public static final String VIDEO_HEIGHT = "videoHeight";
  public static final String VIDEO_CLIP_START = "videoClipStart";
  public static final String VIDEO_CLIP_LENGTH = "videoClipLength";
  public static final String USES_FFMPEG_VIDEO = "ffmpegVideo";
  public static final String IMAGE_LINKING = "imageLinking";
  /**
   * File extension of property files
   */
  public static final String FILE_EXTENSION = ".info";
  public static final String TRANSFORMER = "transformer";
    public static final String LAST_TRANSFORMER = "lastTransformer";
  public static final String INBOX_USER_NAME = "inboxUserName";
  public static final String COLLABORATIVE_FROM = "from";
  public static final String CONTRIBUTORS = "contributors";
  public static final String LAST_FETCHED_DATE = "lastFetchedDate";
  public static final String LAST_OPENED_DATE = "lastOpenedDate";
  public static final String IMAGE_READ_PARAM = "imageReadParam";
    public static final String IMAGE_URI = "imageURI";
    public static final String FIRST_CAMERA_DATE = "firstCameraDate";
    public static final String LAST_CAMERA_DATE = "lastCameraDate";
    public static final String CAMERA_DATES_UPDATED_DATE = "cameraDatesUpdatedDate";
    public static final String THEME_IMAGE_PATH = "themeImagePath";
    public static final String HAS_THEME_IMAGE = "hasThemeImage";
    public static final String USER_VARIABLES = "userVariables";
    public static final String DESCRIPTION = "description";
    public static final String SELECTED = "selected";
    public static final String MONITORED = "monitored";

    public static final String MAKE_ON_CHANGE = "makeOnChange";
    public static final String UPLOAD_ON_CHANGE = "uploadOnChange";
    public static final String AUDIO_CLIP_PATH = "audioClipPath";
    public static final String AUDIO_CLIP_DURATION = "audioClipDuration";
  public static final String AUDIO_CLIP_TYPE = "audioClipType";
    public static final String IMAGE_ATTACHMENT_PATH = "imageAttachmentPath";
    public static final String ATTACHMENTS_VERSION = "attachmentsVersion";
  public static final String VIEW = "view";
    public static final String VIEW_SOURCE = "viewSource";
    public static final String LAST_REP_OBJECT = "lastRepresentingObject";
    public static final String FOLDER_IMAGES = "folderImages";

  /**
   * Copies map without entries whose value equals the default for the same key; for example map
   * {rating=0, title=A} with defaults {rating=0} gives {title=A}.
   */
  private static Map<String, Object> stripDefaults(Map<String, Object> map, Map<String, Object> defaults) {
    Map<String, Object> stripped = new HashMap<>();
    for (Map.Entry<String, Object> e : map.entrySet()) {
      Object val = e.getValue();
      // A null value is dropped only when defaults holds the key mapped to null; a non-null value
      // is dropped when it equals the default, and a missing default never matches it.
      if (val != null ? val.equals(defaults.get(e.getKey())) : defaults.containsKey(e.getKey()) && defaults.get(e.getKey()) == null) {
        continue;
      }
      stripped.put(e.getKey(), val);
    }
    return stripped;
  }

  /**
   * Marks a value to leave out of keySet while get still unwraps it; the public no-arg constructor
   * and getter/setter pair let XMLEncoder write it and XMLDecoder rebuild it.
   */
  public static class HiddenProperty {
    private Object property;

    public HiddenProperty() {
    }

    public HiddenProperty(Object property) {
      this.property = property;
    }

    public Object getProperty() {
      return property;
    }

    public void setProperty(Object property) {
      this.property = property;
    }
  }

  /**
   * Used as the object's file only when ao is null; see getAOFile.
   */
  private File file;
  private AlbumObject ao;
  /**
   * A successful load replaces this map with the decoded one rather than filling it.
   */
  private Map<String, Object> props = new HashMap<>();
  /**
   * Created on the first non-null listener; until then firePropertyChange does nothing.
   */
  private WeakPropertyChangeSupport changeSupport;
  /**
   * Skin seen at the last successful load; while it is null, ensureClean never reloads.
   */
  private String lastSkin;
  private static WeakHashMap<File, AlbumObjectProperties> instances = new WeakHashMap<>();
  /**
   * JavaFX properties handed out per key; put pushes new values into them, but load, remove and
   * saveUI do not.
   */
  private Map<String, Property> boundProperties = new HashMap<>();

  /**
   * Each call builds a new instance, which reads the property file again.
   */
  public static AlbumObjectProperties getInstance(AlbumObject ao) {
    return new AlbumObjectProperties(ao);
  }

  private AlbumObjectProperties(AlbumObject ao) {
    this.ao = ao;
    init();
  }

  public AlbumObjectProperties(File f) {
    file = f;
    init();
  }

  @Override
  public String toString() {
    return props.toString();
  }

  public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    if (listener == null) {
      return;
    }
    if (changeSupport == null) {
      changeSupport = new WeakPropertyChangeSupport();
    }
    changeSupport.addPropertyChangeListener(listener);
  }

  public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
    if (listener == null || changeSupport == null) {
      return;
    }
    changeSupport.removePropertyChangeListener(listener);
  }

  public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    if (listener == null) {
      return;
    }
    if (changeSupport == null) {
      changeSupport = new WeakPropertyChangeSupport();
    }
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }

  /**
   * The event source is this object, not the album object.
   */
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    if (changeSupport == null) {
      return;
    }
    changeSupport.firePropertyChange(this, propertyName, oldValue, newValue);
  }

  public void reload() {
    init();
  }

  /**
   * Example: loaded under skin A, the engine now reports skin B, so the map is reloaded and
   * lastSkin becomes B; the skin matters because load and store type and strip values by its slide
   * model.
   */
  private void ensureClean() {
    String currentSkin = ao.getEngine().getSkin();
    if (lastSkin != null && !currentSkin.equals(lastSkin)) {
      load();
      lastSkin = currentSkin;
    }
  }

  /**
   * init only seeds the title when load returned false, and the IOException is ignored so the next
   * reload tries again; save(false) lets the new file take the current time.
   */
  private void init() {
    if (!load() && ao != null && getAOFile().isDirectory()) {
      try {
        @SuppressWarnings("unchecked")
        Map<String, Object> fp = ((AlbumObjectImpl)ao).getFolderProperties();
        Object title = fp.get(TITLE);
        if (title != null) {
          props.put(TITLE, title);
          save(false);
        }
      } catch (IOException e) {
        // Better luck next time
      }
    }
  }

  /**
   * Stored HiddenProperty wrappers are unwrapped, so callers always see the wrapped value.
   */
  public Object get(String key) {
    ensureClean();
    Object property = props.get(key);
    if (property != null && property instanceof HiddenProperty) {
      property = ((HiddenProperty)property).getProperty();
    }
    return property;
  }

  /**
   * The cast is unchecked, so a wrong T fails at the caller. Because put removes FALSE, a key set
   * to false reads back as def.
   */
  public <T> T get(String key, T def) {
    T res = (T) get(key);
    if (res == null) {
      res = def;
    }
    return res;
  }

  /**
   * Works on the raw map: no skin check, no HiddenProperty unwrapping and no bound property
   * update.
   */
  public <T> T computeIfAbsent(String key, Function<? super String, ? extends T> mappingFunction) {
    return (T) props.computeIfAbsent(key, k -> mappingFunction.apply(k));
  }

  /**
   * The property is cached per name and starts from get; asking for the same name here after
   * getBooleanProperty throws ClassCastException.
   */
  public ReadOnlyStringProperty getStringProperty(String name) {
    StringProperty prop = (StringProperty) boundProperties.get(name);
    if (prop == null) {
      prop = new SimpleStringProperty();
      prop.setValue((String) get(name));
      boundProperties.put(name, prop);
    }
    return prop;
  }

  public ReadOnlyBooleanProperty getBooleanProperty(String name) {
    BooleanProperty prop = (BooleanProperty) boundProperties.get(name);
    if (prop == null) {
      prop = new SimpleBooleanProperty();
      // A missing key gives null, which BooleanProperty.setValue turns into false; this matches
      // put, which removes FALSE.
      prop.setValue((Boolean) get(name));
      boundProperties.put(name, prop);
    }
    return prop;
  }

  /**
   * Returns the previous raw entry, which may be a HiddenProperty; does not save to disk.
   */
  public Object put(String key, Object value) {
    Object ret;
    if (Boolean.FALSE.equals(value)) {
      // False values are removed rather than stored
      ret = props.remove(key);
    } else {
      ret = props.put(key, value);
    }

    Property prop = boundProperties.get(key);
    if (prop != null) {
      prop.setValue(value);
    }

    return ret;
  }

  /**
   * The wrapper goes through put, so a bound property for this key receives the wrapper itself.
   */
  public Object putHidden(String key, Object value) {
    return put(key, new HiddenProperty(value));
  }

  /**
   * Unlike put, any bound property keeps its old value.
   */
  public Object remove(String key) {
    return props.remove(key);
  }

  public boolean containsKey(String key) {
    ensureClean();
    return props.containsKey(key);
  }

  /**
   * Returns a new set; keys whose value is a HiddenProperty are left out.
   */
  public Set<String> keySet() {
    ensureClean();
    HashSet<String> keys = new HashSet<>();
    for (Map.Entry<String, Object> e : props.entrySet()) {
      if (e.getValue() instanceof HiddenProperty) {
        continue;
      }
      keys.add(e.getKey());
    }
    return keys;
  }

  /**
   * Returns false instead of throwing. When the file cannot be opened, it retries once after
   * clearing the DOS hidden attribute; on file systems without that attribute setAttribute throws
   * UnsupportedOperationException and the result is false.
   */
  public boolean save(boolean preserveLastModified) {
    boolean retrying = false;
    while (true) {
      try {
        if (retrying) {
          Files.setAttribute(getFile().toPath(), "dos:hidden", false);
        }
        store(preserveLastModified);
        return true;
      } catch (FileNotFoundException ex) {
        if (retrying) {
          // Even after setting file to non hidden attribute it can't be saved
          return false;
        }
        // Retry with non hidden
        retrying = true;
      } catch (IOException | UnsupportedOperationException ex) {
        return false;
      }
    }
  }

  /**
   * Objects backed by a VirtualDirectory are never written. The defaults map starts empty and is
   * filled by the engine for the skin's "slideModel" setting (default "SlideModel") before
   * stripping.
   */
  public void store(boolean preserveLastModified) throws IOException {
    if (ao != null && ao.getFile() instanceof VirtualDirectory) {
      return;
    }
    File f = getFile();
    // The ".milenix" folder may not exist yet for a new object.
    f.getParentFile().mkdirs();

    if (ao != null && ao.getParent() != null) {
      ((AlbumObjectImpl)ao.getParent()).markAsClean();
    }
    // Strip entries that equal the defaults
    Map<String, Object> defaults = new HashMap<>();
    AlbumBean engine = ao.getEngine();
    engine.setDataTypes(defaults, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));
    Map<String, Object> toSave = stripDefaults(props, defaults);

    if (toSave.isEmpty()) {
      // With nothing left to write, the property file is removed and the object's own file gets
      // the current time as its modification time.
      f.delete();
      getAOFile().setLastModified(new Date().getTime());
    } else {
      // A missing file reports 0, so the restore below is skipped and the new file keeps the
      // current time.
      long lastModified = preserveLastModified ? f.lastModified() : 0;
      try (XMLEncoder e = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(f)))) {
        // Encoding errors are passed to Debug.logErr instead of being thrown, so a partly written
        // file can still count as a successful store.
        e.setExceptionListener(Debug::logErr);
        e.writeObject(toSave);
      }
      if (preserveLastModified && lastModified > 0) {
        f.setLastModified(lastModified);
      }
    }
    // Old and new values are null, so listeners must re-read whatever they need.
    firePropertyChange("properties", null, null);
  }

  /**
   * Stores the properties, preserving the last modified time of the property file.
   *
   * @throws IOException if the properties can't be written
   */
  public void store() throws IOException {
    store(true);
  }

  public boolean save() {
    return save(true);
  }

  /**
   * Reads all properties from disk.
   *
   * @return true if the property file was read
   */
  private boolean load() {
    // On failure the current map is kept (the previous contents, or the empty initial map) and
    // lastSkin is left unchanged; errors are printed only when FINER logging is on.
    File f = getFile();
    try (Profiler.Sample s = Profiler.profile()) {
      // Decoding problems reported to this listener are printed at FINER and do not abort the
      // read; this class's loader lets application classes such as HiddenProperty be resolved.
      try (XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(f)), null, (exception) -> {
        if (MileNix.logger.isLoggable(Level.FINER)) {
          System.err.println("Error reading " + f.getAbsolutePath() + ": " + exception.toString());
        }
      }, getClass().getClassLoader())) {
        props = (Map<String, Object>) d.readObject();
      }
    // setDataTypes runs on the freshly decoded map while holding its lock.
    synchronized (props) {
      AlbumBean engine = ao.getEngine();
      engine.setDataTypes(props, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));
    }
      lastSkin = ao.getEngine().getSkin();
      return true;
    } catch (FileNotFoundException e) {
      // File can be missing
    } catch (RuntimeException ex) {
      if (MileNix.logger.isLoggable(Level.FINER)) {
        System.err.println("Error reading xml metadata from " + f + ": " + ex);
        ex.printStackTrace(System.err);
      }
    }
  // Even after a failed read, the kept map still gets the engine's data types.
  if (ao != null) {
  synchronized (props) {
    AlbumBean engine = ao.getEngine();
    engine.setDataTypes(props, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));
  }
  }
    return false;
  }

  public File getFile() {
    return getPropertyFile(getAOFile());
  }

  private File getAOFile() {
    if (ao != null) {
      return ao.getFile();
    } else {
      return file;
    }
  }

  /**
   * Example: directory /p/Trip gives /p/Trip/.milenix/.info, while file /p/Trip/a.jpg gives
   * a.jpg.info inside the folder from getMilenixFolder. A RenamedFile is resolved to its target
   * first.
   */
  public static File getPropertyFile(File f) {
    if (f instanceof RenamedFile) {
      // Use the target of a renamed file
      f = ((RenamedFile) f).getTarget();
    }
    if (f.isDirectory()) {
      File dir = new File(f, ".milenix");
      return new File(dir, FILE_EXTENSION);
    } else {
      return new File(AlbumObjectImpl.getMilenixFolder(f), f.getName() + FILE_EXTENSION);
    }
  }

  public void loadUI(JComponentHolder ui) {
    ensureClean();
    MapBinder.syncUI(props, ui);
  }

  /**
   * Saves only when the merge changed something, and does not keep the file's time. putAll adds or
   * overwrites but never deletes keys, bypasses put so FALSE is stored as a value, and leaves
   * bound properties untouched.
   */
  public void saveUI(JComponentHolder ui) throws FileNotFoundException {
    Map<String, Object> oldProps = new HashMap<>();
    oldProps.putAll(props);
    Map<String, Object> newProps = MapBinder.getMap(ui);
    props.putAll(newProps);
    if (!props.equals(oldProps)) {
        save(false);
    }
  }
}
