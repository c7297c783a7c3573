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
        integrated, external;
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
        ASK(DnDConstants.ACTION_MOVE), COPY(DnDConstants.ACTION_COPY), LINK(DnDConstants.ACTION_LINK);
        private final int action;
        FileAddMethod(int action) { this.action = action; }
        /** The drag and drop action (DnDConstants) of this method. */
        public int getAction() { return action; }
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

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    /**
     * Adds the listener and calls it once at once with the current value.
     */
    public void bind(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
        l.propertyChange(new java.beans.PropertyChangeEvent(this, property, null, null));
    }

    private <T> T change(String property, T oldValue, T newValue) {
        pcs.firePropertyChange(property, oldValue, newValue);
        return newValue;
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
        loggingLevel = change("loggingLevel", loggingLevel, v);
    }

    public ThumbnailQuality getThumbnailQuality() { return thumbnailQuality; }
    public void setThumbnailQuality(ThumbnailQuality v) { thumbnailQuality = change("thumbnailQuality", thumbnailQuality, v); }

    public PreviewMode getPreviewMode() { return previewMode; }
    public void setPreviewMode(PreviewMode v) { previewMode = change("previewMode", previewMode, v); }

    public boolean isServerBasedPreview() { return serverBasedPreview; }
    public void setServerBasedPreview(boolean v) { serverBasedPreview = change("serverBasedPreview", serverBasedPreview, v); }

    /** The port of the preview server; empty picks a free one. */
    public String getPreviewServerPort() { return previewServerPort; }
    public void setPreviewServerPort(String v) { previewServerPort = change("previewServerPort", previewServerPort, v); }

    public String getLocalServerURL() { return localServerURL; }
    public void setLocalServerURL(String v) { localServerURL = change("localServerURL", localServerURL, v); }

    public boolean isCheckSpelling() { return checkSpelling; }
    public void setCheckSpelling(boolean v) { checkSpelling = change("checkSpelling", checkSpelling, v); }

    public boolean isBackgroundMode() { return backgroundMode; }
    public void setBackgroundMode(boolean v) { backgroundMode = change("backgroundMode", backgroundMode, v); }

    public boolean isShowOpenHTMLEditorButton() { return showOpenHTMLEditorButton; }
    public void setShowOpenHTMLEditorButton(boolean v) { showOpenHTMLEditorButton = change("showOpenHTMLEditorButton", showOpenHTMLEditorButton, v); }

    public boolean isCustomTitleBar() { return customTitleBar; }
    public void setCustomTitleBar(boolean v) { customTitleBar = change("customTitleBar", customTitleBar, v); }

    /** A language code, or "default" for the system's language. */
    public String getLanguage() { return language; }
    public void setLanguage(String v) {
        String old = language;
        language = v;
        Locale.setDefault(new Locale(getInterpretedLanguage()));
        change("language", old, v);
    }

    public String getDatePattern() { return datePattern; }
    public void setDatePattern(String v) { datePattern = change("datePattern", datePattern, v); }

    public String getLookAndFeelName() { return lookAndFeelName; }
    public void setLookAndFeelName(String v) { lookAndFeelName = change("lookAndFeelName", lookAndFeelName, v); }

    public int getFontSize() { return fontSize; }
    public void setFontSize(int v) { fontSize = change("fontSize", fontSize, v); }

    /** How many recent projects are remembered. */
    public int getRecentProjects() { return recentProjects; }
    public void setRecentProjects(int v) { recentProjects = change("recentProjects", recentProjects, v); }

    public boolean isShowWarnings() { return showWarnings; }
    public void setShowWarnings(boolean v) { showWarnings = change("showWarnings", showWarnings, v); }

    public boolean isShowTipOfTheDay() { return showTipOfTheDay; }
    public void setShowTipOfTheDay(boolean v) { showTipOfTheDay = change("showTipOfTheDay", showTipOfTheDay, v); }

    /** The folder new projects go to. */
    public String getMyAlbumsLocation() { return myAlbumsLocation; }
    public void setMyAlbumsLocation(String v) { myAlbumsLocation = change("myAlbumsLocation", myAlbumsLocation, v); }

    public OutputDirectoryLocation getOutputDirectoryLocation() { return outputDirectoryLocation; }
    public void setOutputDirectoryLocation(OutputDirectoryLocation v) { outputDirectoryLocation = change("outputDirectoryLocation", outputDirectoryLocation, v); }

    public String getWebDirectory() { return webDirectory; }
    public void setWebDirectory(String v) { webDirectory = change("webDirectory", webDirectory, v); }

    public boolean isCleanOutputFiles() { return cleanOutputFiles; }
    public void setCleanOutputFiles(boolean v) { cleanOutputFiles = change("cleanOutputFiles", cleanOutputFiles, v); }

    public boolean isSynchronizeOutputDirectory() { return synchronizeOutputDirectory; }
    public void setSynchronizeOutputDirectory(boolean v) { synchronizeOutputDirectory = change("synchronizeOutputDirectory", synchronizeOutputDirectory, v); }

    public boolean isUseHardLinks() { return useHardLinks; }
    public void setUseHardLinks(boolean v) { useHardLinks = change("useHardLinks", useHardLinks, v); }

    public boolean isCacheThumbnails() { return cacheThumbnails; }
    public void setCacheThumbnails(boolean v) { cacheThumbnails = change("cacheThumbnails", cacheThumbnails, v); }

    public boolean isVideoSupported() { return videoSupported; }
    public void setVideoSupported(boolean v) { videoSupported = change("videoSupported", videoSupported, v); }

    public FileAddMethod getFileAddMethod() { return fileAddMethod; }
    public void setFileAddMethod(FileAddMethod v) { fileAddMethod = change("fileAddMethod", fileAddMethod, v); }

    public boolean isIncludeLifeboatFile() { return includeLifeboatFile; }
    public void setIncludeLifeboatFile(boolean v) { includeLifeboatFile = change("includeLifeboatFile", includeLifeboatFile, v); }

    public boolean isEncryptManifest() { return encryptManifest; }
    public void setEncryptManifest(boolean v) { encryptManifest = change("encryptManifest", encryptManifest, v); }

    public String getManifestPassword() { return manifestPassword; }
    public void setManifestPassword(String v) { manifestPassword = change("manifestPassword", manifestPassword, v); }

    public boolean isRememberWindowBounds() { return rememberWindowBounds; }
    public void setRememberWindowBounds(boolean v) { rememberWindowBounds = change("rememberWindowBounds", rememberWindowBounds, v); }

    public boolean isRememberLastSelectedItem() { return rememberLastSelectedItem; }
    public void setRememberLastSelectedItem(boolean v) { rememberLastSelectedItem = change("rememberLastSelectedItem", rememberLastSelectedItem, v); }

    public boolean isScrollToTop() { return scrollToTop; }
    public void setScrollToTop(boolean v) { scrollToTop = change("scrollToTop", scrollToTop, v); }

    public int getExplorerScrollSpeed() { return explorerScrollSpeed; }
    public void setExplorerScrollSpeed(int v) { explorerScrollSpeed = change("explorerScrollSpeed", explorerScrollSpeed, v); }

    /** The web proxy host; it applies to the program's HTTP connections at once. */
    public String getHttpProxyHost() { return httpProxyHost; }
    public void setHttpProxyHost(String v) {
        setSystemProperty("http.proxyHost", v);
        setSystemProperty("https.proxyHost", v);
        httpProxyHost = change("httpProxyHost", httpProxyHost, v);
    }

    public String getHttpProxyPort() { return httpProxyPort; }
    public void setHttpProxyPort(String v) {
        setSystemProperty("http.proxyPort", v);
        setSystemProperty("https.proxyPort", v);
        httpProxyPort = change("httpProxyPort", httpProxyPort, v);
    }

    private static void setSystemProperty(String key, String value) {
        if (value == null || value.trim().isEmpty()) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value.trim());
        }
    }

    public boolean isUseWatchdog() { return useWatchdog; }
    public void setUseWatchdog(boolean v) { useWatchdog = change("useWatchdog", useWatchdog, v); }

    public boolean isUseNativeFileDialogs() { return useNativeFileDialogs; }
    public void setUseNativeFileDialogs(boolean v) { useNativeFileDialogs = change("useNativeFileDialogs", useNativeFileDialogs, v); }

    public CodecChoice getDecoderAVIF() { return decoderAVIF; }
    public void setDecoderAVIF(CodecChoice v) { decoderAVIF = change("decoderAVIF", decoderAVIF, v); }

    public CodecChoice getEncoderAVIF() { return encoderAVIF; }
    public void setEncoderAVIF(CodecChoice v) { encoderAVIF = change("encoderAVIF", encoderAVIF, v); }

    public boolean isDebugMode() { return debugMode; }
    public void setDebugMode(boolean v) { debugMode = change("debugMode", debugMode, v); }

    /** The main window's extended state at exit; -1 for Mac full screen. */
    public int getWindowState() { return windowState; }
    public void setWindowState(int v) { windowState = change("windowState", windowState, v); }

    public int getDividerLocation() { return dividerLocation; }
    public void setDividerLocation(int v) { dividerLocation = change("dividerLocation", dividerLocation, v); }

    public int getFolderPropertiesWidth() { return folderPropertiesWidth; }
    public void setFolderPropertiesWidth(int v) { folderPropertiesWidth = change("folderPropertiesWidth", folderPropertiesWidth, v); }

    public LabelType getLabelType() { return labelType; }
    public void setLabelType(LabelType v) { labelType = change("labelType", labelType, v); }

    /** The order of the projects list. */
    public String getProjectOrdering() { return projectOrdering; }
    public void setProjectOrdering(String v) { projectOrdering = change("projectOrdering", projectOrdering, v); }
}
