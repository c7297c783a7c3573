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

    private static Config config;

    /** The language the system had at start, used when the language is "default". */
    private static final Locale systemLocale = Locale.getDefault();

    /** The program directory: -programDirectory, else the working directory. */
    public File progDir;
    /** The user's own skins folder; the program's skins folder lies behind it. */
    public File skinsDir;
    public File pluginsDir;
    public ChainedDirectory chainedSkinsDir;
    public ChainedDirectory chainedSystemDir;

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Where a thumbnail appears in the explorer: an external browser or the integrated one.
     */
    public enum PreviewMode {
        integrated, windowed, external;
        @Override public String toString() { return text(this); }
    }

    public enum LabelType {
        details, fileName, title, caption, keywords;
        @Override public String toString() { return text(this); }
    }

    /**
     * The bounds of the explorer's thumbnails.
     */
    public enum ThumbnailQuality {
        NORMAL(240, 180), HQ(480, 360);
        private final Dimension bounds;
        ThumbnailQuality(int w, int h) { bounds = new Dimension(w, h); }
        public Dimension getBounds() { return new Dimension(bounds); }
        @Override public String toString() { return text(this); }
    }

    /**
     * What adding files to a project does. ASK asks when no modifier key chose the drop action.
     */
    public enum FileAddMethod {
        ASK(DnDConstants.ACTION_MOVE, DnDConstants.ACTION_LINK), COPY(DnDConstants.ACTION_COPY, DnDConstants.ACTION_LINK),
        LINK(DnDConstants.ACTION_LINK, DnDConstants.ACTION_COPY);
        private final int action, altAction;
        FileAddMethod(int action, int altAction) { this.action = action; this.altAction = altAction; }
        /** The drag and drop action (DnDConstants) of this method. */
        public int getAction() { return action; }
        /** The action a drop takes when the user's modifier keys ask for the other way of adding. */
        public int getAltAction() { return altAction; }
        @Override public String toString() { return text(this); }
    }

    public enum OutputDirectoryLocation {
        imageDirectory, web;
        @Override public String toString() { return text(this); }
    }

    public enum LoggingLevel {
        OFF(Level.OFF), SEVERE(Level.SEVERE), WARNING(Level.WARNING), INFO(Level.INFO), FINE(Level.FINE), FINER(Level.FINER), FINEST(Level.FINEST);
        private final Level level;
        LoggingLevel(Level level) { this.level = level; }
        public Level getLevel() { return level; }
        @Override public String toString() { return text(this); }
    }

    public enum NotificationLevel {
        all, important, none;
        @Override public String toString() { return text(this); }
    }

    public enum AfterPublishAction {
        nothing, viewAlbum, copyAlbumAddress;
        @Override public String toString() { return text(this); }
    }

    /** The columns of the explorer's details view. */
    public enum FieldType {
        fileName, title, caption, keywords, rating, category, date;
        @Override public String toString() { return text(this); }
    }

    /** An enum constant's text, e.g. config.PreviewMode.external. */
    private static String text(Enum<?> e) {
        return Msg.get("config." + e.getDeclaringClass().getSimpleName() + "." + e.name());
    }

    // Preferences
    private LoggingLevel loggingLevel = LoggingLevel.INFO;
    private ThumbnailQuality thumbnailQuality = ThumbnailQuality.NORMAL;
    private PreviewMode previewMode = PreviewMode.integrated;
    private boolean serverBasedPreview;
    private String previewServerPort = "";
    private String localServerURL = "";
    private boolean checkSpelling;
    private boolean backgroundMode;
    private boolean showOpenHTMLEditorButton;
    private boolean customTitleBar;
    private String language = "default";
    private String datePattern = "";
    private String lookAndFeelName = "FlatLight";
    private int fontSize = 11;
    private int recentProjects = 50;
    private boolean showWarnings = true;
    private boolean showTipOfTheDay = true;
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
    private CodecChoice decoderAVIF = CodecChoice.AVIF_CODEC_CHOICE_AUTO;
    private CodecChoice encoderAVIF = CodecChoice.AVIF_CODEC_CHOICE_AUTO;
    // State without a control
    private boolean debugMode;
    private int windowState;
    private int dividerLocation;
    private int folderPropertiesWidth;
    private LabelType labelType = LabelType.fileName;
    private String projectOrdering = "recent";

    public static synchronized Config getConfig() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    private Config() {
        if (System.getProperty("milenix.file.encoding") == null) {
            System.setProperty("milenix.file.encoding", Charset.defaultCharset().name());
        }
        MiniConfig.getMiniConfig().configDir.mkdirs();
        setProgramDirectory(System.getProperty("user.dir"));
    }

    /**
     * A file of the user's config folder. Where only the older file in the home folder exists
     * (legacyName), that one is returned.
     */
    public static File getConfigFile(String name, String legacyName) {
        File file = new File(MiniConfig.getMiniConfig().configDir, name);
        File legacy = new File(System.getProperty("user.home"), legacyName);
        return !file.exists() && legacy.exists() ? legacy : file;
    }

    /** The -programDirectory option. */
    public void setProgramDirectory(String dir) {
        progDir = new File(dir).getAbsoluteFile();
        File configDir = MiniConfig.getMiniConfig().configDir;
        pluginsDir = new File(configDir, "plugins");
        chainedSystemDir = new ChainedDirectory(new File(configDir, "system"), new File(progDir, "system"));
        setSkinsDirectory(skinsDir != null ? skinsDir.getPath() : new File(configDir, "skins").getPath());
    }

    /** The -skinsDirectory option: the user's skins folder, ahead of the program's skins. */
    public void setSkinsDirectory(String dir) {
        skinsDir = new File(dir).getAbsoluteFile();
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
        l.propertyChange(new java.beans.PropertyChangeEvent(this, property, null, null));
    }

    /**
     * The language in use: the configured one, or the system's for "default".
     */
    public String getInterpretedLanguage() {
        return "default".equals(language) || language.isEmpty() ? systemLocale.getLanguage() : language;
    }

    /** The date format of the explorer: the date pattern, or the locale's when empty or invalid. */
    public DateFormat getDateFormatter() {
        try {
            return datePattern.isEmpty() ? DateFormat.getDateTimeInstance() : new SimpleDateFormat(datePattern);
        } catch (IllegalArgumentException ex) {
            return DateFormat.getDateTimeInstance();
        }
    }

    public LoggingLevel getLoggingLevel() { return loggingLevel; }
    public void setLoggingLevel(LoggingLevel v) {
        MileNix.logger.setLevel(v.getLevel());
        Object o = loggingLevel; loggingLevel = v; pcs.firePropertyChange("loggingLevel", o, v);
    }

    public ThumbnailQuality getThumbnailQuality() { return thumbnailQuality; }
    public void setThumbnailQuality(ThumbnailQuality v) { Object o = thumbnailQuality; thumbnailQuality = v; pcs.firePropertyChange("thumbnailQuality", o, v); }

    public PreviewMode getPreviewMode() { return previewMode; }
    public void setPreviewMode(PreviewMode v) { Object o = previewMode; previewMode = v; pcs.firePropertyChange("previewMode", o, v); }

    public boolean isServerBasedPreview() { return serverBasedPreview; }
    public void setServerBasedPreview(boolean v) { Object o = serverBasedPreview; serverBasedPreview = v; pcs.firePropertyChange("serverBasedPreview", o, v); }

    /** The port of the preview server; empty picks a free one. */
    public String getPreviewServerPort() { return previewServerPort; }
    public void setPreviewServerPort(String v) { Object o = previewServerPort; previewServerPort = v; pcs.firePropertyChange("previewServerPort", o, v); }

    public String getLocalServerURL() { return localServerURL; }
    public void setLocalServerURL(String v) { Object o = localServerURL; localServerURL = v; pcs.firePropertyChange("localServerURL", o, v); }

    public boolean isCheckSpelling() { return checkSpelling; }
    public void setCheckSpelling(boolean v) { Object o = checkSpelling; checkSpelling = v; pcs.firePropertyChange("checkSpelling", o, v); }

    public boolean isBackgroundMode() { return backgroundMode; }
    public void setBackgroundMode(boolean v) { Object o = backgroundMode; backgroundMode = v; pcs.firePropertyChange("backgroundMode", o, v); }

    public boolean isShowOpenHTMLEditorButton() { return showOpenHTMLEditorButton; }
    public void setShowOpenHTMLEditorButton(boolean v) { Object o = showOpenHTMLEditorButton; showOpenHTMLEditorButton = v; pcs.firePropertyChange("showOpenHTMLEditorButton", o, v); }

    public boolean isCustomTitleBar() { return customTitleBar; }
    public void setCustomTitleBar(boolean v) { Object o = customTitleBar; customTitleBar = v; pcs.firePropertyChange("customTitleBar", o, v); }

    /** A language code, or "default" for the system's language. */
    public String getLanguage() { return language; }
    public void setLanguage(String v) {
        String old = language;
        language = v;
        Locale.setDefault(new Locale(getInterpretedLanguage()));
        pcs.firePropertyChange("language", old, v);
    }

    public String getDatePattern() { return datePattern; }
    public void setDatePattern(String v) { Object o = datePattern; datePattern = v; pcs.firePropertyChange("datePattern", o, v); }

    public String getLookAndFeelName() { return lookAndFeelName; }
    public void setLookAndFeelName(String v) { Object o = lookAndFeelName; lookAndFeelName = v; pcs.firePropertyChange("lookAndFeelName", o, v); }

    public int getFontSize() { return fontSize; }
    public void setFontSize(int v) { Object o = fontSize; fontSize = v; pcs.firePropertyChange("fontSize", o, v); }

    /** How many recent projects are remembered. */
    public int getRecentProjects() { return recentProjects; }
    public void setRecentProjects(int v) { Object o = recentProjects; recentProjects = v; pcs.firePropertyChange("recentProjects", o, v); }

    public boolean isShowWarnings() { return showWarnings; }
    public void setShowWarnings(boolean v) { Object o = showWarnings; showWarnings = v; pcs.firePropertyChange("showWarnings", o, v); }

    public boolean isShowTipOfTheDay() { return showTipOfTheDay; }
    public void setShowTipOfTheDay(boolean v) { Object o = showTipOfTheDay; showTipOfTheDay = v; pcs.firePropertyChange("showTipOfTheDay", o, v); }

    /** The folder new projects go to. */
    public String getMyAlbumsLocation() { return myAlbumsLocation; }
    public void setMyAlbumsLocation(String v) { Object o = myAlbumsLocation; myAlbumsLocation = v; pcs.firePropertyChange("myAlbumsLocation", o, v); }

    public OutputDirectoryLocation getOutputDirectoryLocation() { return outputDirectoryLocation; }
    public void setOutputDirectoryLocation(OutputDirectoryLocation v) { Object o = outputDirectoryLocation; outputDirectoryLocation = v; pcs.firePropertyChange("outputDirectoryLocation", o, v); }

    public String getWebDirectory() { return webDirectory; }
    public void setWebDirectory(String v) { Object o = webDirectory; webDirectory = v; pcs.firePropertyChange("webDirectory", o, v); }

    public boolean isCleanOutputFiles() { return cleanOutputFiles; }
    public void setCleanOutputFiles(boolean v) { Object o = cleanOutputFiles; cleanOutputFiles = v; pcs.firePropertyChange("cleanOutputFiles", o, v); }

    public boolean isSynchronizeOutputDirectory() { return synchronizeOutputDirectory; }
    public void setSynchronizeOutputDirectory(boolean v) { Object o = synchronizeOutputDirectory; synchronizeOutputDirectory = v; pcs.firePropertyChange("synchronizeOutputDirectory", o, v); }

    public boolean isUseHardLinks() { return useHardLinks; }
    public void setUseHardLinks(boolean v) { Object o = useHardLinks; useHardLinks = v; pcs.firePropertyChange("useHardLinks", o, v); }

    public boolean isCacheThumbnails() { return cacheThumbnails; }
    public void setCacheThumbnails(boolean v) { Object o = cacheThumbnails; cacheThumbnails = v; pcs.firePropertyChange("cacheThumbnails", o, v); }

    public boolean isVideoSupported() { return videoSupported; }
    public void setVideoSupported(boolean v) { Object o = videoSupported; videoSupported = v; pcs.firePropertyChange("videoSupported", o, v); }

    /** The video file extensions handled, separated by commas or spaces; empty for the defaults. */
    public String getSupportedVideoFormats() { return supportedVideoFormats; }
    public void setSupportedVideoFormats(String v) { Object o = supportedVideoFormats; supportedVideoFormats = v; pcs.firePropertyChange("supportedVideoFormats", o, v); }

    public FileAddMethod getFileAddMethod() { return fileAddMethod; }
    public void setFileAddMethod(FileAddMethod v) { Object o = fileAddMethod; fileAddMethod = v; pcs.firePropertyChange("fileAddMethod", o, v); }

    public boolean isIncludeLifeboatFile() { return includeLifeboatFile; }
    public void setIncludeLifeboatFile(boolean v) { Object o = includeLifeboatFile; includeLifeboatFile = v; pcs.firePropertyChange("includeLifeboatFile", o, v); }

    public boolean isEncryptManifest() { return encryptManifest; }
    public void setEncryptManifest(boolean v) { Object o = encryptManifest; encryptManifest = v; pcs.firePropertyChange("encryptManifest", o, v); }

    public String getManifestPassword() { return manifestPassword; }
    public void setManifestPassword(String v) { Object o = manifestPassword; manifestPassword = v; pcs.firePropertyChange("manifestPassword", o, v); }

    public boolean isRememberWindowBounds() { return rememberWindowBounds; }
    public void setRememberWindowBounds(boolean v) { Object o = rememberWindowBounds; rememberWindowBounds = v; pcs.firePropertyChange("rememberWindowBounds", o, v); }

    public boolean isRememberLastSelectedItem() { return rememberLastSelectedItem; }
    public void setRememberLastSelectedItem(boolean v) { Object o = rememberLastSelectedItem; rememberLastSelectedItem = v; pcs.firePropertyChange("rememberLastSelectedItem", o, v); }

    public boolean isScrollToTop() { return scrollToTop; }
    public void setScrollToTop(boolean v) { Object o = scrollToTop; scrollToTop = v; pcs.firePropertyChange("scrollToTop", o, v); }

    public int getExplorerScrollSpeed() { return explorerScrollSpeed; }
    public void setExplorerScrollSpeed(int v) { Object o = explorerScrollSpeed; explorerScrollSpeed = v; pcs.firePropertyChange("explorerScrollSpeed", o, v); }

    /** The web proxy host; it applies to the program's HTTP connections at once. */
    public String getHttpProxyHost() { return httpProxyHost; }
    public void setHttpProxyHost(String v) {
        setSystemProperty("http.proxyHost", v);
        setSystemProperty("https.proxyHost", v);
        Object o = httpProxyHost; httpProxyHost = v; pcs.firePropertyChange("httpProxyHost", o, v);
    }

    public String getHttpProxyPort() { return httpProxyPort; }
    public void setHttpProxyPort(String v) {
        setSystemProperty("http.proxyPort", v);
        setSystemProperty("https.proxyPort", v);
        Object o = httpProxyPort; httpProxyPort = v; pcs.firePropertyChange("httpProxyPort", o, v);
    }

    private static void setSystemProperty(String key, String value) {
        if (value == null || value.trim().isEmpty()) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value.trim());
        }
    }

    public boolean isUseWatchdog() { return useWatchdog; }
    public void setUseWatchdog(boolean v) { Object o = useWatchdog; useWatchdog = v; pcs.firePropertyChange("useWatchdog", o, v); }

    public boolean isUseNativeFileDialogs() { return useNativeFileDialogs; }
    public void setUseNativeFileDialogs(boolean v) { Object o = useNativeFileDialogs; useNativeFileDialogs = v; pcs.firePropertyChange("useNativeFileDialogs", o, v); }

    public CodecChoice getDecoderAVIF() { return decoderAVIF; }
    public void setDecoderAVIF(CodecChoice v) { Object o = decoderAVIF; decoderAVIF = v; pcs.firePropertyChange("decoderAVIF", o, v); }

    public CodecChoice getEncoderAVIF() { return encoderAVIF; }
    public void setEncoderAVIF(CodecChoice v) { Object o = encoderAVIF; encoderAVIF = v; pcs.firePropertyChange("encoderAVIF", o, v); }

    public boolean isDebugMode() { return debugMode; }
    public void setDebugMode(boolean v) { Object o = debugMode; debugMode = v; pcs.firePropertyChange("debugMode", o, v); }

    /** The main window's extended state at exit; -1 for Mac full screen. */
    public int getWindowState() { return windowState; }
    public void setWindowState(int v) { Object o = windowState; windowState = v; pcs.firePropertyChange("windowState", o, v); }

    public int getDividerLocation() { return dividerLocation; }
    public void setDividerLocation(int v) { Object o = dividerLocation; dividerLocation = v; pcs.firePropertyChange("dividerLocation", o, v); }

    public int getFolderPropertiesWidth() { return folderPropertiesWidth; }
    public void setFolderPropertiesWidth(int v) { Object o = folderPropertiesWidth; folderPropertiesWidth = v; pcs.firePropertyChange("folderPropertiesWidth", o, v); }

    public LabelType getLabelType() { return labelType; }
    public void setLabelType(LabelType v) { Object o = labelType; labelType = v; pcs.firePropertyChange("labelType", o, v); }

    /** The order of the projects list. */
    public String getProjectOrdering() { return projectOrdering; }
    public void setProjectOrdering(String v) { Object o = projectOrdering; projectOrdering = v; pcs.firePropertyChange("projectOrdering", o, v); }
}
