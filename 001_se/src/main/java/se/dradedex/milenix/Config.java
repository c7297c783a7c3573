/*
 * Holds the program's preferences as one shared instance, created on the first getConfig call,
 * whose constructor also records the default file encoding, creates the config folder and derives
 * the plugins, system and skins folders from the program directory. Most setters pass through
 * change, which stores the field and then notifies listeners. Some setters also change JVM-wide
 * state: the logger level, the default Locale, and the proxy system properties. Listeners can
 * watch every property or only one; bind also calls the listener once at once, so it can read the
 * current value.
 */
package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.milenix.avif.CodecChoice;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.io.ChainedSkinsDirectory;

/**
 * The user's preferences. The bean properties carry the names of the preferences window's
 * controls, so BeanBinder moves values between the two; the defaults file and command-line
 * options are applied by name too. Every change fires a property change event named after the
 * property.
 */
public class Config {

    /**
     * The single instance, created lazily; reads and writes go through the synchronized getConfig,
     * so two threads can't each build one.
     */
    private static Config config;

    /** The language the system had at start, used when the language is "default". */
    private static final Locale systemLocale = Locale.getDefault();

    /** The program directory: -programDirectory, else the working directory. */
    public File progDir;
    /** The user's own skins folder; the program's skins folder lies behind it. */
    public File skinsDir;
    /**
     * Under the config folder, not the program folder; it is set again by each setProgramDirectory
     * call.
     */
    public File pluginsDir;
    /**
     * Built with the user's skins folder first and the program's skins folder second;
     * setSkinsDirectory replaces it.
     */
    public ChainedDirectory chainedSkinsDir;
    /**
     * Built with the config folder's system folder first and the program's system folder second,
     * and rebuilt whenever the program directory changes.
     */
    public ChainedDirectory chainedSystemDir;

    /**
     * The source of every event is this Config; change and setLanguage are the only places that
     * fire.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Where a thumbnail appears in the explorer: an external browser or the integrated one.
     */
    public enum PreviewMode {
        integrated, windowed, external;

        /**
         * toString gives localized text, so it differs by language; name() is the part that stays
         * the same.
         */
        @Override
        public String toString() {
            return text(this);
        }
    }

    public enum LabelType {
        details, fileName, title, caption, keywords;

        @Override
        public String toString() {
            return text(this);
        }
    }

    /**
     * The bounds of the explorer's thumbnails.
     */
    public enum ThumbnailQuality {
        /**
         * Both are 4:3; HQ doubles each side of NORMAL, so it holds four times the pixels (480×360
         * against 240×180).
         */
        NORMAL(240, 180), HQ(480, 360);
        private final Dimension bounds;

        ThumbnailQuality(int w, int h) {
            bounds = new Dimension(w, h);
        }

        public Dimension getBounds() {
            // A copy, because Dimension is mutable: a caller changing width or height would
            // otherwise change the constant's bounds for every later caller.
            return new Dimension(bounds);
        }

        @Override
        public String toString() {
            return text(this);
        }
    }

    /**
     * What adding files to a project does. ASK asks when no modifier key chose the drop action.
     */
    public enum FileAddMethod {
        /**
         * COPY and LINK each fall back to the other, while ASK falls back to LINK; so with ASK, a
         * plain drop is a move and the modifier-key drop is a link.
         */
        ASK(DnDConstants.ACTION_MOVE, DnDConstants.ACTION_LINK), COPY(DnDConstants.ACTION_COPY, DnDConstants.ACTION_LINK),
        LINK(DnDConstants.ACTION_LINK, DnDConstants.ACTION_COPY);
        private final int action, altAction;

        FileAddMethod(int action, int altAction) {
            this.action = action;
            this.altAction = altAction;
        }

        /** The drag and drop action (DnDConstants) of this method. */
        public int getAction() {
            return action;
        }

        /** The action a drop takes when the user's modifier keys ask for the other way of adding. */
        public int getAltAction() {
            return altAction;
        }

        @Override
        public String toString() {
            return text(this);
        }
    }

    public enum OutputDirectoryLocation {
        imageDirectory, web;

        @Override
        public String toString() {
            return text(this);
        }
    }

    public enum LoggingLevel {
        /**
         * Each constant wraps the java.util.logging Level of the same name, in order from silent
         * to most verbose.
         */
        OFF(Level.OFF), SEVERE(Level.SEVERE), WARNING(Level.WARNING), INFO(Level.INFO), FINE(Level.FINE), FINER(Level.FINER), FINEST(Level.FINEST);
        private final Level level;

        LoggingLevel(Level level) {
            this.level = level;
        }

        public Level getLevel() {
            return level;
        }

        @Override
        public String toString() {
            return text(this);
        }
    }

    public enum NotificationLevel {
        all, important, none;

        @Override
        public String toString() {
            return text(this);
        }
    }

    public enum AfterPublishAction {
        nothing, viewAlbum, copyAlbumAddress;

        @Override
        public String toString() {
            return text(this);
        }
    }

    /** The columns of the explorer's details view. */
    public enum FieldType {
        fileName, title, caption, keywords, rating, category, date;

        @Override
        public String toString() {
            return text(this);
        }
    }

    /** An enum constant's text, e.g. config.PreviewMode.external. */
    private static String text(Enum<?> e) {
        // getDeclaringClass, not getClass, so a constant with a body of its own would still find
        // its key under the enum's name.
        return Msg.get("config." + e.getDeclaringClass().getSimpleName() + "." + e.name());
    }

    // Preferences
    private LoggingLevel loggingLevel = LoggingLevel.INFO;
    private ThumbnailQuality thumbnailQuality = ThumbnailQuality.NORMAL;
    private PreviewMode previewMode = PreviewMode.integrated;
    private boolean serverBasedPreview;
    /**
     * Kept as text, not a number, so that empty can stand for a free port.
     */
    private String previewServerPort = "";
    private String localServerURL = "";
    private boolean checkSpelling;
    private boolean backgroundMode;
    private boolean showOpenHTMLEditorButton;
    private boolean customTitleBar;
    /**
     * Read through getInterpretedLanguage, which also treats an empty value as "default".
     */
    private String language = "default";
    /**
     * Empty means the locale's own date and time format; see getDateFormatter.
     */
    private String datePattern = "";
    private String lookAndFeelName = "FlatLight";
    private int fontSize = 11;
    private int recentProjects = 50;
    private boolean showWarnings = true;
    private boolean showTipOfTheDay = true;
    /**
     * Taken from the home folder when the instance is built, e.g. <home>/My Albums.
     */
    private String myAlbumsLocation = new File(System.getProperty("user.home"), "My Albums").getPath();
    private OutputDirectoryLocation outputDirectoryLocation = OutputDirectoryLocation.imageDirectory;
    private String webDirectory = "";
    private boolean cleanOutputFiles = true;
    private boolean synchronizeOutputDirectory = true;
    private boolean useHardLinks;
    private boolean cacheThumbnails = true;
    private boolean videoSupported = true;
    private String supportedVideoFormats = "";
    private FileAddMethod fileAddMethod = FileAddMethod.ASK;
    private boolean includeLifeboatFile = true;
    private boolean encryptManifest;
    private String manifestPassword = "";
    private boolean rememberWindowBounds = true;
    private boolean rememberLastSelectedItem = true;
    private boolean scrollToTop;
    private int explorerScrollSpeed = 30;
    private String httpProxyHost = "";
    private String httpProxyPort = "";
    private boolean useWatchdog;
    private boolean useNativeFileDialogs;
    /**
     * Both codec choices start at automatic selection.
     */
    private CodecChoice decoderAVIF = CodecChoice.AVIF_CODEC_CHOICE_AUTO;
    private CodecChoice encoderAVIF = CodecChoice.AVIF_CODEC_CHOICE_AUTO;
    // State without a control
    private boolean debugMode;
    private int windowState;
    private int dividerLocation;
    private int folderPropertiesWidth;
    private LabelType labelType = LabelType.fileName;
    private String projectOrdering = "recent";

    /**
     * The first call runs the constructor, so its side effects (the encoding property and the
     * config folder) happen then and only once.
     */
    public static synchronized Config getConfig() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    private Config() {
        // Only filled in when not already set, so a value given on the command line with -D is
        // kept.
        if (System.getProperty("milenix.file.encoding") == null) {
            System.setProperty("milenix.file.encoding", Charset.defaultCharset().name());
        }
        // Creates the config folder and any missing parents before any file in it is needed; an
        // existing folder is left as it is.
        MiniConfig.getMiniConfig().configDir.mkdirs();
        // Starts from the working directory; this also sets pluginsDir, chainedSystemDir and,
        // through setSkinsDirectory, the skins folders.
        setProgramDirectory(System.getProperty("user.dir"));
    }

    /**
     * A file of the user's config folder. Where only the older file in the home folder exists
     * (legacyName), that one is returned.
     */
    public static File getConfigFile(String name, String legacyName) {
        File file = new File(MiniConfig.getMiniConfig().configDir, name);
        File legacy = new File(System.getProperty("user.home"), legacyName);
        // New file missing and legacy present: the legacy file. Both present: the new one wins.
        // Neither: the new, not yet existing file, so a first save goes to the config folder.
        return !file.exists() && legacy.exists() ? legacy : file;
    }

    /** The -programDirectory option. */
    public void setProgramDirectory(String dir) {
        // Made absolute so that a relative path is resolved against the working directory now and
        // not each time it is used.
        progDir = new File(dir).getAbsoluteFile();
        File configDir = MiniConfig.getMiniConfig().configDir;
        pluginsDir = new File(configDir, "plugins");
        chainedSystemDir = new ChainedDirectory(new File(configDir, "system"), new File(progDir, "system"));
        // A skins folder chosen earlier is kept but chained again to the new program directory; at
        // construction skinsDir is still null, so it becomes <config>/skins.
        setSkinsDirectory(skinsDir != null ? skinsDir.getPath() : new File(configDir, "skins").getPath());
    }

    /** The -skinsDirectory option: the user's skins folder, ahead of the program's skins. */
    public void setSkinsDirectory(String dir) {
        skinsDir = new File(dir).getAbsoluteFile();
        // Uses progDir, so progDir must be set first; the constructor ensures this by calling
        // setProgramDirectory.
        chainedSkinsDir = new ChainedSkinsDirectory(skinsDir, new File(progDir, "skins"));
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    /**
     * Adds the listener and calls it once at once with the current value.
     */
    public void bind(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
        // The event's old and new values are both null, so the listener must read the current
        // value from this Config's getter. Only this listener is called, not the others.
        l.propertyChange(new java.beans.PropertyChangeEvent(this, property, null, null));
    }

    /**
     * The language in use: the configured one, or the system's for "default".
     */
    public String getInterpretedLanguage() {
        // E.g. "default" or "" on a system whose locale language is "sv" gives "sv"; "de" gives
        // "de".
        return "default".equals(language) || language.isEmpty() ? systemLocale.getLanguage() : language;
    }

    /**
     * Sets a property and fires its change event; the field is set first, so listeners read the
     * new value.
     */
    private <T> void change(String property, T oldValue, T newValue, Consumer<T> field) {
        // The field is set before firing so that a listener calling the getter sees the new value.
        // PropertyChangeSupport fires nothing when old and new are equal and not null, so setting
        // a value unchanged notifies nobody.
        field.accept(newValue);
        pcs.firePropertyChange(property, oldValue, newValue);
    }

    /** The date format of the explorer: the date pattern, or the locale's when empty or invalid. */
    public DateFormat getDateFormatter() {
        try {
            // A new formatter on each call; DateFormat instances aren't thread-safe, so callers
            // don't share one.
            return datePattern.isEmpty() ? DateFormat.getDateTimeInstance() : new SimpleDateFormat(datePattern);
        } catch (IllegalArgumentException ex) {
            // SimpleDateFormat throws this for a bad pattern, such as an unquoted letter it
            // doesn't know; that falls back to the locale's format.
            return DateFormat.getDateTimeInstance();
        }
    }

    public LoggingLevel getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(LoggingLevel v) {
        // The logger is changed before the event, so listeners already log at the new level; a
        // null v throws here, before the field changes.
        MileNix.logger.setLevel(v.getLevel());
        change("loggingLevel", loggingLevel, v, value -> loggingLevel = value);
    }

    public ThumbnailQuality getThumbnailQuality() {
        return thumbnailQuality;
    }

    public void setThumbnailQuality(ThumbnailQuality v) {
        change("thumbnailQuality", thumbnailQuality, v, value -> thumbnailQuality = value);
    }

    public PreviewMode getPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(PreviewMode v) {
        change("previewMode", previewMode, v, value -> previewMode = value);
    }

    public boolean isServerBasedPreview() {
        return serverBasedPreview;
    }

    public void setServerBasedPreview(boolean v) {
        change("serverBasedPreview", serverBasedPreview, v, value -> serverBasedPreview = value);
    }

    /** The port of the preview server; empty picks a free one. */
    public String getPreviewServerPort() {
        return previewServerPort;
    }

    public void setPreviewServerPort(String v) {
        // Stored as given, with no check that it is a number.
        change("previewServerPort", previewServerPort, v, value -> previewServerPort = value);
    }

    public String getLocalServerURL() {
        return localServerURL;
    }

    public void setLocalServerURL(String v) {
        change("localServerURL", localServerURL, v, value -> localServerURL = value);
    }

    public boolean isCheckSpelling() {
        return checkSpelling;
    }

    public void setCheckSpelling(boolean v) {
        change("checkSpelling", checkSpelling, v, value -> checkSpelling = value);
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    public void setBackgroundMode(boolean v) {
        change("backgroundMode", backgroundMode, v, value -> backgroundMode = value);
    }

    public boolean isShowOpenHTMLEditorButton() {
        return showOpenHTMLEditorButton;
    }

    public void setShowOpenHTMLEditorButton(boolean v) {
        change("showOpenHTMLEditorButton", showOpenHTMLEditorButton, v, value -> showOpenHTMLEditorButton = value);
    }

    public boolean isCustomTitleBar() {
        return customTitleBar;
    }

    public void setCustomTitleBar(boolean v) {
        change("customTitleBar", customTitleBar, v, value -> customTitleBar = value);
    }

    /** A language code, or "default" for the system's language. */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String v) {
        // Not routed through change, because the default Locale must be set between storing the
        // field and firing the event.
        String old = language;
        language = v;
        // getInterpretedLanguage reads the field just set; Locale.setDefault is JVM-wide, so later
        // locale-based formats, such as getDateFormatter's fallback, follow the new language.
        Locale.setDefault(new Locale(getInterpretedLanguage()));
        // Listeners get the raw value, e.g. "default", not the language it resolves to.
        pcs.firePropertyChange("language", old, v);
    }

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String v) {
        change("datePattern", datePattern, v, value -> datePattern = value);
    }

    public String getLookAndFeelName() {
        return lookAndFeelName;
    }

    public void setLookAndFeelName(String v) {
        change("lookAndFeelName", lookAndFeelName, v, value -> lookAndFeelName = value);
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int v) {
        // Stored as given; no range is enforced here.
        change("fontSize", fontSize, v, value -> fontSize = value);
    }

    /** How many recent projects are remembered. */
    public int getRecentProjects() {
        return recentProjects;
    }

    public void setRecentProjects(int v) {
        change("recentProjects", recentProjects, v, value -> recentProjects = value);
    }

    public boolean isShowWarnings() {
        return showWarnings;
    }

    public void setShowWarnings(boolean v) {
        change("showWarnings", showWarnings, v, value -> showWarnings = value);
    }

    public boolean isShowTipOfTheDay() {
        return showTipOfTheDay;
    }

    public void setShowTipOfTheDay(boolean v) {
        change("showTipOfTheDay", showTipOfTheDay, v, value -> showTipOfTheDay = value);
    }

    /** The folder new projects go to. */
    public String getMyAlbumsLocation() {
        return myAlbumsLocation;
    }

    public void setMyAlbumsLocation(String v) {
        change("myAlbumsLocation", myAlbumsLocation, v, value -> myAlbumsLocation = value);
    }

    public OutputDirectoryLocation getOutputDirectoryLocation() {
        return outputDirectoryLocation;
    }

    public void setOutputDirectoryLocation(OutputDirectoryLocation v) {
        change("outputDirectoryLocation", outputDirectoryLocation, v, value -> outputDirectoryLocation = value);
    }

    public String getWebDirectory() {
        return webDirectory;
    }

    public void setWebDirectory(String v) {
        change("webDirectory", webDirectory, v, value -> webDirectory = value);
    }

    public boolean isCleanOutputFiles() {
        return cleanOutputFiles;
    }

    public void setCleanOutputFiles(boolean v) {
        change("cleanOutputFiles", cleanOutputFiles, v, value -> cleanOutputFiles = value);
    }

    public boolean isSynchronizeOutputDirectory() {
        return synchronizeOutputDirectory;
    }

    public void setSynchronizeOutputDirectory(boolean v) {
        change("synchronizeOutputDirectory", synchronizeOutputDirectory, v, value -> synchronizeOutputDirectory = value);
    }

    public boolean isUseHardLinks() {
        return useHardLinks;
    }

    public void setUseHardLinks(boolean v) {
        change("useHardLinks", useHardLinks, v, value -> useHardLinks = value);
    }

    public boolean isCacheThumbnails() {
        return cacheThumbnails;
    }

    public void setCacheThumbnails(boolean v) {
        change("cacheThumbnails", cacheThumbnails, v, value -> cacheThumbnails = value);
    }

    public boolean isVideoSupported() {
        return videoSupported;
    }

    public void setVideoSupported(boolean v) {
        change("videoSupported", videoSupported, v, value -> videoSupported = value);
    }

    /** The video file extensions handled, separated by commas or spaces; empty for the defaults. */
    public String getSupportedVideoFormats() {
        return supportedVideoFormats;
    }

    public void setSupportedVideoFormats(String v) {
        change("supportedVideoFormats", supportedVideoFormats, v, value -> supportedVideoFormats = value);
    }

    public FileAddMethod getFileAddMethod() {
        return fileAddMethod;
    }

    public void setFileAddMethod(FileAddMethod v) {
        change("fileAddMethod", fileAddMethod, v, value -> fileAddMethod = value);
    }

    public boolean isIncludeLifeboatFile() {
        return includeLifeboatFile;
    }

    public void setIncludeLifeboatFile(boolean v) {
        change("includeLifeboatFile", includeLifeboatFile, v, value -> includeLifeboatFile = value);
    }

    public boolean isEncryptManifest() {
        return encryptManifest;
    }

    public void setEncryptManifest(boolean v) {
        change("encryptManifest", encryptManifest, v, value -> encryptManifest = value);
    }

    public String getManifestPassword() {
        return manifestPassword;
    }

    public void setManifestPassword(String v) {
        // Kept in memory as plain text, like every other field here.
        change("manifestPassword", manifestPassword, v, value -> manifestPassword = value);
    }

    public boolean isRememberWindowBounds() {
        return rememberWindowBounds;
    }

    public void setRememberWindowBounds(boolean v) {
        change("rememberWindowBounds", rememberWindowBounds, v, value -> rememberWindowBounds = value);
    }

    public boolean isRememberLastSelectedItem() {
        return rememberLastSelectedItem;
    }

    public void setRememberLastSelectedItem(boolean v) {
        change("rememberLastSelectedItem", rememberLastSelectedItem, v, value -> rememberLastSelectedItem = value);
    }

    public boolean isScrollToTop() {
        return scrollToTop;
    }

    public void setScrollToTop(boolean v) {
        change("scrollToTop", scrollToTop, v, value -> scrollToTop = value);
    }

    public int getExplorerScrollSpeed() {
        return explorerScrollSpeed;
    }

    public void setExplorerScrollSpeed(int v) {
        change("explorerScrollSpeed", explorerScrollSpeed, v, value -> explorerScrollSpeed = value);
    }

    /** The web proxy host; it applies to the program's HTTP connections at once. */
    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public void setHttpProxyHost(String v) {
        // The same host goes to both the http and https properties, so both kinds of connection
        // use one proxy; the system properties are set before the event.
        setSystemProperty("http.proxyHost", v);
        setSystemProperty("https.proxyHost", v);
        // The field keeps v untrimmed, while the system properties hold the trimmed text.
        change("httpProxyHost", httpProxyHost, v, value -> httpProxyHost = value);
    }

    public String getHttpProxyPort() {
        return httpProxyPort;
    }

    public void setHttpProxyPort(String v) {
        // Same pattern as the host: both schemes get the port, and blank text removes it.
        setSystemProperty("http.proxyPort", v);
        setSystemProperty("https.proxyPort", v);
        change("httpProxyPort", httpProxyPort, v, value -> httpProxyPort = value);
    }

    private static void setSystemProperty(String key, String value) {
        // Null or blank removes the property, so connections go direct; otherwise the text is
        // trimmed, e.g. " 8080 " becomes "8080".
        if (value == null || value.trim().isEmpty()) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value.trim());
        }
    }

    public boolean isUseWatchdog() {
        return useWatchdog;
    }

    public void setUseWatchdog(boolean v) {
        change("useWatchdog", useWatchdog, v, value -> useWatchdog = value);
    }

    public boolean isUseNativeFileDialogs() {
        return useNativeFileDialogs;
    }

    public void setUseNativeFileDialogs(boolean v) {
        change("useNativeFileDialogs", useNativeFileDialogs, v, value -> useNativeFileDialogs = value);
    }

    public CodecChoice getDecoderAVIF() {
        return decoderAVIF;
    }

    public void setDecoderAVIF(CodecChoice v) {
        change("decoderAVIF", decoderAVIF, v, value -> decoderAVIF = value);
    }

    public CodecChoice getEncoderAVIF() {
        return encoderAVIF;
    }

    public void setEncoderAVIF(CodecChoice v) {
        change("encoderAVIF", encoderAVIF, v, value -> encoderAVIF = value);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean v) {
        change("debugMode", debugMode, v, value -> debugMode = value);
    }

    /** The main window's extended state at exit; -1 for Mac full screen. */
    public int getWindowState() {
        return windowState;
    }

    public void setWindowState(int v) {
        // 0 until set; the getter's comment gives -1 as the Mac full-screen value.
        change("windowState", windowState, v, value -> windowState = value);
    }

    public int getDividerLocation() {
        return dividerLocation;
    }

    public void setDividerLocation(int v) {
        change("dividerLocation", dividerLocation, v, value -> dividerLocation = value);
    }

    public int getFolderPropertiesWidth() {
        return folderPropertiesWidth;
    }

    public void setFolderPropertiesWidth(int v) {
        change("folderPropertiesWidth", folderPropertiesWidth, v, value -> folderPropertiesWidth = value);
    }

    public LabelType getLabelType() {
        return labelType;
    }

    public void setLabelType(LabelType v) {
        change("labelType", labelType, v, value -> labelType = value);
    }

    /** The order of the projects list. */
    public String getProjectOrdering() {
        return projectOrdering;
    }

    public void setProjectOrdering(String v) {
        // Stored as given; its default is "recent".
        change("projectOrdering", projectOrdering, v, value -> projectOrdering = value);
    }
}
