package se.dradedex.milenix;

import bsh.BshScriptEngine;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.Primitive;
import bsh.UtilEvalError;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import net.milenix.util.Parameters;
import net.milenix.util.Profiler;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Scope;
import se.dradedex.util.annotations.Unbound;

/**
 * Contains the data and the type of algorithm that is needed to generate one HTML page.
 *
 * In fact, this bean also hosts most of the current global state and also provides many of the
 * functions that drive the html output.
 */
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

  Object using;

  Scope globalVariables;

  // Reference to the enclosing AlbumProject
  private AlbumProject currentProject;

  private String scalingMethod = "ScaleSmooth";
  private CustomScaler.Type smoothScalingType = CustomScaler.Type.STANDARD;

  private boolean acceleratedScaling = true;

  // The name of the skin.
  private String skin = "Plain";

  private boolean includeDirectories = true;

  private Map userVariables = new PrintSafeHashMap();

  private Map skinVariables = new PrintSafeHashMap();

  // Video processor that generates transcoded videos (lazy-loaded)
  private VideoProcessor videoProcessor;

  // Whether to include the custom video settings in this profile or just keep the current ones
  private boolean useCustomVideoSettings = false;

  // Upload account profile name
  private String accountProfileName = "";

  // Upload directory
  private String remoteDirectory = "VALUE_UNSET";

  // Generate pages in reverse order
  private boolean reverseOrder;

  // The text encoding the source content should be interpreted with
  private String textEncoding;

  // Should html pages be written in UTF-8?
  private boolean writeUTF8 = true;

  private boolean removeDiacritics = false;

  // Sort directories before pictures.
  private boolean directoriesFirst = true;

  // Filter to use when deciding whether to include files or not
  private String ignorePattern = "\\..*";
  private String includePattern = "";

  // Should XMP metadata be extracted when reading images
  boolean readXmp = true;
  boolean readMileNixMetaData = true;

  // Sources of caption and title information
  boolean jpegComment = false;
  boolean iptcCaption = true;
  boolean exifUserComment = false;
  TitleSource titleSource = TitleSource.IPTCObjectName;
  // Generate thumbnails with high quality settings
  boolean highQualityThumbs = true;
  // Force thumbnails to be saved as Jpeg even if they're not
  boolean forceJPEGThumbs = false;
  // Force images to be saved as Jpeg even if they're not
  boolean forceJPEGImages = false;
  // Should the directories and pictures be recreated even if there is no
  // need? I.e. are all the required thumbnails existing
  boolean forceProcessing = false;
  // Force regeneration of videos
  private boolean forceVideoProcessing = false;

  private boolean superimposeFilmIcon = true;

  // Store caption in ExifImageDescription
  boolean exifImageDescription = false;

  private CreditText creditText;

  public File skinDir = cfg.chainedSkinsDir.getFile(skin);

  private Interpreter interpreter;
  private URLClassLoader classLoader;

  private AlbumObjectFactory factory;

  // How to handle chaining
  private DirectoryChaining directoryChaining = DirectoryChaining.NO_CHAINING;

  private ChainedObjects chainedObjects = null;

  private SkinProperties skinProperties = new SkinProperties(skinDir);

  /**
   * The selectable credit texts.
   */
  public enum CreditText {
    credit1, credit2, credit3, credit4, credit5, credit6, credit7, credit8, credit9, credit10, credit11, credit12;

    @Override
    public String toString() {
      return Msg.get("ui." + name());
    }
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
        ((ScriptObjectMirror) bindings).removeAll(inner.keySet());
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

  public class ASTCache {

    public void clear() {
      cache = new HashMap<>();
    }

    private Map<Object, AST> cache = new HashMap<>();

    public AST get(File f) throws IOException, ElementException {
      AST ast = cache.get(f);
      if (ast == null) {
        ast = new AST(AlbumBean.this, new Template(LinkFile.getResolvedTarget(f, AlbumBean.this)).toSection(globalVariables));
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

}
