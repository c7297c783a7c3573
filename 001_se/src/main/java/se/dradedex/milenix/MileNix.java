/*
 * Starts the desktop program. main registers image formats, records first-run identifiers in user
 * preferences, sets platform folder properties, installs and applies look-and-feel themes and font
 * sizes, and then does one of three things: runs the console version, installs a skin or plugin
 * given as the first argument, or constructs the GUI. The constructor holds initializedOkMonitor
 * while it loads plugins and builds the main frame, and the volatile initialized flag is set on
 * the event dispatch thread once the frame is packed. secondaryMain polls that flag, then takes
 * the same monitor before forwarding further launch arguments to the frame.
 */
package se.dradedex.milenix;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.IntelliJTheme;
import com.idrsolutions.image.encoder.OutputFormat;
import com.idrsolutions.imageio.ImageIOSupport;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.beans.Beans;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.IconUIResource;

import net.milenix.browser.JxBrowser;

import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.util.BeanBinderBase;
import se.dradedex.util.IO;
import se.dradedex.util.LaF;
import se.dradedex.util.Platform;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;

/**
 * The main mileNix class.
 */
@SuppressWarnings("serial")
public class MileNix {

    /**
     * Shared logger; main turns off forwarding to parent handlers, so its records are not passed
     * to the root logger's handlers.
     */
    public static Logger logger = Logger.getLogger("milenix");

    /**
     * The main (MileNix) frame.
     */
    public static MileNixFrame mainFrame = null;

    /**
     * jAlbums main GUI is initialized when this monitor is released by the main thread.
     */
    public static final Object initializedOkMonitor = new Object();

    /**
     * Written on the event dispatch thread and polled from another thread by ensureGuiStarted,
     * which is why it is volatile.
     */
    static volatile boolean initialized = false;

    /**
     * Global maps. Not very nice.
     */
    private static Map globals = new HashMap();

    /**
     * Captured when the class initializes, so a later System.setErr does not redirect these error
     * reports.
     */
    private static PrintStream err = System.err;

    /**
     * Stays null until the constructor runs; main's failure handler uses this to choose between
     * reporting on the splash and exiting.
     */
    private static SplashScreen splash = null;
    /**
     * Started at class initialization, so the startup time printed by the constructor covers
     * everything since the class was loaded.
     */
    public static Stopwatch stopwatch = new Stopwatch().start();

    private MileNixAdapter dummyAdapter;

    /**
     * Preferences key under which getTSD keeps its first stored time stamp.
     */
    static final String baseline = "v25";

    /**
     * Classifies a thread by its top stack frame: a method name containing park, wait or sleep
     * means not active, and any other name means active; an empty trace also counts as not active.
     */
    private static boolean isActive(StackTraceElement[] elements) {
        if (elements.length > 0) {
            String method = elements[0].getMethodName();
            if (method.contains("park") || method.contains("wait") || method.contains("sleep")) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes every thread's stack trace to a uniquely named file in the config directory, active
     * threads in the first section and the rest in a second, then reveals the file in the desktop
     * file browser. Both passes iterate the same snapshot map, so each thread lands in exactly one
     * section.
     */
    public static void dumpThreads() {
        try {
            File logFile = IO.ensureUnique(MiniConfig.getMiniConfig().configDir, "thread-dump.txt");
            // try-with-resources flushes and closes the buffered writer before the file is
            // revealed, so the file is complete when the user opens it.
            try (PrintWriter log = new PrintWriter(new BufferedWriter(new FileWriter(logFile)))) {
                Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
                log.println("*** Active threads ***");
                for (Entry<Thread, StackTraceElement[]> threadEntry : threads.entrySet()) {
                    StackTraceElement[] elements = threadEntry.getValue();
                    if (isActive(elements)) {
                        log.println(threadEntry.getKey());
                        for (StackTraceElement el : elements) {
                            log.println(el);
                        }
                        log.println("");
                    }
                }
                log.println("\n\n*** Passive threads ***");
                for (Entry<Thread, StackTraceElement[]> threadEntry : threads.entrySet()) {
                    StackTraceElement[] elements = threadEntry.getValue();
                    if (!isActive(elements)) {
                        log.println(threadEntry.getKey());
                        for (StackTraceElement el : elements) {
                            log.println(el);
                        }
                        log.println("");
                    }
                }
            }
            MyDesktop.getDesktop().browseFileDirectory(logFile);
        } catch (IOException ioex) {
            // Report the failure to the user
            ioex.printStackTrace(err);
            // The dialog is posted to the event dispatch thread because dumpThreads may run on any
            // thread.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, ioex.getMessage(), "mileNix", JOptionPane.ERROR_MESSAGE));
        }
    }

    /**
     * Changes all fonts of the default look and feel.
     */
    private static void setFontSize(int fontSize) {
        // 11 is the size the fonts are taken to already have, so that size changes nothing.
        if (fontSize == 11) {
            // No change
            return;
        }
        // Besides setting defaultFont, every FontUIResource in the defaults is shifted by the
        // difference from 11, keeping relative sizes: with fontSize 13, a 12-point font becomes 14
        // and an 11-point font becomes 13.
        UIManager.getLookAndFeelDefaults().put("defaultFont", new Font("SansSerif", Font.PLAIN, fontSize));
        for (Entry<Object, Object> entry : UIManager.getDefaults().entrySet()) {
            Object key = entry.getKey();
            try {
                // UIManager.get may resolve lazy values; a NoClassDefFoundError from one key is
                // caught so the remaining fonts are still adjusted.
                Object value = UIManager.get(key);
                if (value != null && value instanceof FontUIResource) {
                    FontUIResource fr = (FontUIResource) value;
                    FontUIResource f = new FontUIResource(fr.deriveFont(fr.getSize2D() - 11f + fontSize));
                    UIManager.put(key, f);
                }
            } catch (NoClassDefFoundError ex) {
                // Ignored
            }
        }
    }

    /**
     * Creates a new instance of mileNix, optionally opening the project file given as first argument.
     */
    public MileNix(String[] args) {
        // The splash is shown before the monitor is taken, so it is visible during plugin loading
        // and frame construction.
        splash = new SplashScreen();
        splash.setVisible(true);
        splash.toFront();
        // Holding initializedOkMonitor for the whole setup makes the synchronized block in
        // secondaryMain wait until the frame has been built.
        synchronized (initializedOkMonitor) {
            File projectFile = null;
            if (args.length > 0) {
                projectFile = new File(args[0]);
            }
            // Plugins are loaded before the frame is built and initialized only after mainFrame
            // exists.
            PluginManager.loadPlugins();
            JavaFXInit.ensureInitialzed();
            if (Config.getConfig().isUseWatchdog()) {
                Watchdog.getInstance().run();
            }
            // The specification version is compared as a number, so an old runtime reporting 1.8
            // parses to 1.8 and exits with status 20, while 17 passes.
            if (Double.parseDouble(System.getProperty("java.specification.version")) < 10) {
                JOptionPane.showMessageDialog(null, Msg.get("ui.javaVersionError", "10"), "mileNix", JOptionPane.ERROR_MESSAGE);
                System.exit(20);
            }
            mainFrame = new MileNixFrame(projectFile);
            PluginManager.initPlugins();
            // Optional startup script in the program's system folder; it is run on the event
            // thread once the frame is up.
            File onStart = new File(Config.getConfig().progDir, "system/onstart.bsh");
            splash.setVisible(false);
            // Frame sizing, showing and the initialized flag are handled on the event dispatch
            // thread.
            SwingUtilities.invokeLater(() -> {
                mainFrame.setResizable(true);
                mainFrame.packThis();
                // A frame whose saved state is iconified is packed but left hidden.
                if (Config.getConfig().getWindowState() != Frame.ICONIFIED) {
                    mainFrame.setVisible(true);
                    mainFrame.setFullscreenForMac();
                    mainFrame.toFront();
                }
                // Set before the startup script and on-start code run, which lets a waiting
                // secondaryMain proceed even if those are slow.
                initialized = true;
                if (onStart.exists()) {
                    mainFrame.executeScript(onStart, null);
                }
                launchOnStartCode();
                System.out.println("\nStartup: " + stopwatch);
                // Unless previews are external, the embedded browser engine starts one second
                // later instead of during startup.
                if (Config.getConfig().getPreviewMode() != Config.PreviewMode.external) {
                    MileNixUtilities.schedule(
                        () -> {
                            JxBrowser.initEngine();
                        }, 1000, TimeUnit.MILLISECONDS);
                }
            });
        }
    }

    /**
     * Gets a global object (for mileNix).
     */
    public static Object getGlobal(Object key) {
        return globals.get(key);
    }

    /**
     * Sets a global object (for mileNix).
     */
    public static Object setGlobal(Object key, Object value) {
        // Returns the value previously stored under the key, or null if there was none.
        return globals.put(key, value);
    }

    /**
     * Reads the Globally Unique ID from user preferences and return as a long.
     */
    public static long getGUID() {
        try {
            Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
            // A missing guid yields the default 0, and a stored value that is not a number also
            // returns 0; main stores the first-run time in milliseconds here.
            return Long.valueOf(prefs.get("guid", "0"));
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * Reads the time stamp stored under the baseline key in user preferences,
     * storing the given time there first if none is stored yet.
     */
    public static long getTSD(long now) {
        try {
            Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
            // The default -1 marks "never stored": the first call persists now and returns it, and
            // every later call returns that first value.
            long sd = Long.valueOf(prefs.get(baseline, "-1"));
            if (sd == -1L) {
                sd = now;
                prefs.put(baseline, String.valueOf(sd));
            }
            return sd;
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    public static long getTSD() {
        // Passing 0 means that if no time stamp was stored yet, for example because main's call
        // failed, 0 is stored and returned.
        return MileNix.getTSD(0L);
    }

    /**
     * Returns true if the Alloy look and feel is used.
     */
    public static boolean isUsingAlloyLAF() {
        // Matches any look-and-feel class whose fully qualified name contains Alloy.
        return UIManager.getLookAndFeel().getClass().getName().contains("Alloy");
    }

    /**
     * Returns true if the System look and feel is used.
     */
    public static boolean isUsingSystemLAF() {
        return UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getSystemLookAndFeelClassName());
    }

    /**
     * The main method.
     */
    public static void main(String[] args) {

        setGlobal("free", true);

        File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");
        try {
            logger.setUseParentHandlers(false);

            // Identity, time-stamp and codec registration are best effort: any Throwable,
            // including a missing codec class, is swallowed so startup continues.
            try {
                Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
                long now = System.currentTimeMillis();
                String guid = prefs.get("guid", null);
                // The guid is created only on the first run; the same now value also becomes the
                // session property and the first stored time stamp.
                if (guid == null) {
                    guid = String.valueOf(now);
                    prefs.put("guid", guid);
                }
                System.setProperty("milenix.session", String.valueOf(now));
                getTSD(now);
                // Registers WebP for reading and writing, and HEIC for reading only.
                ImageIOSupport.registerReader(ImageIOSupport.InputFormat.WEBP);
                ImageIOSupport.registerWriter(OutputFormat.WEBP);
                ImageIOSupport.registerReader(ImageIOSupport.InputFormat.HEIC);
            } catch (Throwable ex) {
                // Ignored
            }

            // Report an unknown Windows NT of version 6.x as Windows 8
            if ("Windows NT (unknown)".equals(System.getProperty("os.name")) && System.getProperty("os.version").startsWith("6")) {
                System.setProperty("os.name", "Windows 8");
            }

            System.setProperty("apple.awt.application.appearance", "system"); // Follow the system appearance on Mac

            Config config = Config.getConfig();

            // Values from the defaults project file are bound to Config before the command-line
            // options, so options given on the command line take precedence.
            if (defaultProjectFile.exists()) {
                Properties props = IO.readPropertyFile(defaultProjectFile);
                try {
                    BeanBinderBase.setProperties(config, props);
                } catch (Exception ex) {
                    // A binding failure is printed, and startup continues with whatever properties
                    // were already set.
                    ex.printStackTrace(System.err);
                }
            }

            try {
                File signupFile = new File(config.progDir, "system/signup.properties");
                // Entries in system/signup.properties become JVM system properties, replacing any
                // existing ones with the same name.
                if (signupFile.exists()) {
                    Properties extra = IO.readPropertyFile(signupFile);
                    System.getProperties().putAll(extra);
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }

            // On Mac and Linux, each standard folder under the home directory is exposed only if
            // it exists; on Windows the shell supplies these paths below.
            if (Platform.isMac() || Platform.isLinux()) {
                File userHomeDir = new File(System.getProperty("user.home"));
                File myPicturesDir = new File(userHomeDir, "Pictures");
                if (myPicturesDir.exists()) {
                    System.setProperty("my.pictures.path", myPicturesDir.getAbsolutePath());
                }
                File myMusicDir = new File(userHomeDir, "Music");
                if (myMusicDir.exists()) {
                    System.setProperty("my.music.path", myMusicDir.getAbsolutePath());
                }
                File desktopDir = new File(userHomeDir, "Desktop");
                if (desktopDir.exists()) {
                    System.setProperty("desktop.path", desktopDir.getAbsolutePath());
                }
            }
            if (Platform.isMac()) {
                try {
                    // Loaded by name, so a missing class or dependency only prints an error
                    // instead of stopping startup.
                    Beans.instantiate(MileNix.class.getClassLoader(), "se.dradedex.milenix.SpecialMacHandler");
                } catch (ClassNotFoundException | NoClassDefFoundError ex) {
                    err.println("Error: Failed to load extended Mac support."
                        + "Needs Java 9+ for that.");
                }
            } else if (Platform.isWindows()) {
                try {
                    // Any failure querying the shell folders is printed, leaving those properties
                    // unset.
                    System.setProperty("my.pictures.path", Shell32Util.getMyPicturesPath());
                    System.setProperty("my.music.path", Shell32Util.getMyMusicPath());
                    System.setProperty("desktop.path", Shell32Util.getDesktopPath());
                } catch (Throwable t) {
                    t.printStackTrace(err);
                }
            } else if (Platform.isLinux()) {
                // On Linux FlatLaf draws its own title pane; look-and-feel frame decorations are
                // enabled only when the config asks for a custom title bar.
                FlatLaf.setUseNativeWindowDecorations(false);
                UIManager.put("TitlePane.unifiedBackground", true);
                UIManager.put("TitlePane.height", 28);
                if (config.isCustomTitleBar()) {
                    JFrame.setDefaultLookAndFeelDecorated(true);
                    JDialog.setDefaultLookAndFeelDecorated(true);
                }
            }

            UIManager.installLookAndFeel("FlatDark", "com.formdev.flatlaf.FlatDarkLaf");
            UIManager.installLookAndFeel("FlatLight", "com.formdev.flatlaf.FlatLightLaf");
            UIManager.installLookAndFeel("FlatDarcula", "com.formdev.flatlaf.FlatDarculaLaf");
            UIManager.installLookAndFeel("FlatLaf macOS Light", "com.formdev.flatlaf.themes.FlatMacLightLaf");
            UIManager.installLookAndFeel("FlatLaf macOS Dark", "com.formdev.flatlaf.themes.FlatMacDarkLaf");
            // Each IntelliJ theme is listed under its own name with the generic IntelliJ class;
            // the theme object itself is applied later when its name is selected.
            for (Entry<String, IntelliJTheme> e : LaF.getThemes().entrySet()) {
                UIManager.installLookAndFeel(e.getKey(), "com.formdev.flatlaf.FlatIntelliJLaf");
            }

            // Command line options other than "ui" run the console version
            Properties commandLineProperties = BeanBinderBase.parseArgsOptions(args);
            // The text bundle is loaded after the options are bound, so it uses the program
            // directory as configured by then; if it is missing, a MissingResourceException
            // reaches the handler at the end of main.
            BeanBinderBase.setProperties(Config.getConfig(), commandLineProperties);
            SmartResourceBundle.getBundle(config.progDir, "texts/texts");
            if (commandLineProperties.size() > 0 && !commandLineProperties.containsKey("ui")) {
                // Times the console run and then exits with status 0.
                Stopwatch timer = new Stopwatch();
                timer.start();
                new MileNixConsole(commandLineProperties);
                System.out.println("Elapsed time: " + timer);
                System.exit(0);
                return; // Never reached, System.exit never returns
            }

            // A name matching an IntelliJ theme builds a look and feel from that theme, and any
            // other name is mapped to a class name; if either fails, only a message is printed and
            // the current look and feel stays.
            IntelliJTheme theme = LaF.getThemes().get(config.getLookAndFeelName());
            try {
                if (theme != null) {
                    UIManager.setLookAndFeel(IntelliJTheme.createLaf(theme));
                } else {
                    UIManager.setLookAndFeel(LaF.getClassNameFromName(config.getLookAndFeelName()));
                }
            } catch (Exception ex) {
                System.err.println("Could not load look&feel " + config.getLookAndFeelName());
            }

            UIDefaults defaults = UIManager.getDefaults();
            // The two custom keys get light defaults only if the look and feel lacks them; a dark
            // theme then overwrites them, along with several text colors and the option pane
            // icons.
            if (defaults.getColor("textSublimeText") == null) {
                defaults.put("textSublimeText", new ColorUIResource(64, 64, 64));
            }
            if (defaults.getColor("imageBorder") == null) {
                defaults.put("imageBorder", new ColorUIResource(220, 220, 220));
            }
            if (LaF.isDark()) {
                defaults.put("textHighlight", new ColorUIResource(164, 205, 255));
                defaults.put("text", new ColorUIResource(Color.decode("#2c2f31")));
                defaults.put("textInactiveText", new ColorUIResource(Color.decode("#999999")));
                defaults.put("textSublimeText", new ColorUIResource(Color.decode("#dddddd")));
                defaults.put("imageBorder", new ColorUIResource(Color.decode("#505050")));
                defaults.put("link.foreground", new ColorUIResource(Color.decode("#589df6")));
                defaults.put("OptionPane.questionIcon", new IconUIResource(Icons.get("help-24", 48)));
                defaults.put("OptionPane.informationIcon", new IconUIResource(Icons.get("info-24", 48)));
                defaults.put("OptionPane.warningIcon", new IconUIResource(Icons.get("warning-24", 48)));
                defaults.put("OptionPane.errorIcon", new IconUIResource(Icons.get("error-24", 48)));
            }
            // Applied after setLookAndFeel, since the defaultFont entry goes into the
            // look-and-feel defaults that setLookAndFeel replaces.
            setFontSize(config.getFontSize());

            // A skin or plugin file given as the first argument is installed instead of opening
            // the GUI; the skin manager is set to exit the program on close.
            if (args.length > 0 && args[0].endsWith(".jaskin")) {
                SkinManager sm = new SkinManager();
                sm.setExitOnClose(true);
                sm.installSkin(new File(args[0]));
                return;
            }
            if (args.length > 0 && args[0].endsWith(".jaext")) {
                PluginManager.installPlugin(new File(args[0]));
                return;
            }

            new MileNix(args);

        } catch (MissingResourceException ex) {
            // A missing resource bundle prints a hint about the program directory, and main then
            // returns without calling System.exit.
            ex.printStackTrace(System.out);
            err.println("MileNix: Cannot locate resources. Either set -programDirectory to MileNix install directory or run MileNix from its install directory.");
        } catch (Throwable t) {
            // This message is the missing JavaFX class path, so the needed module options are
            // printed instead of a stack trace.
            if ("javafx/beans/binding/BooleanExpression".equals(t.getMessage())) {
                System.err.println("Missing JavaFX runtime. Needed arguments: --module-path=$JAVAFX_HOME/lib --add-modules javafx.graphics,javafx.swing,javafx.web");
            } else {
                t.printStackTrace(err);
                // Once the splash exists the error is shown there; before that, the process exits
                // with a status equal to the length of the throwable's class name, for example 30
                // for java.lang.NullPointerException.
                if (splash != null) {
                    splash.onError(t);
                } else {
                    System.exit(t.getClass().getName().length());
                }
            }
        }
    }

    /**
     * Handles arguments from a further launch: it waits for the GUI, then on the event thread
     * restores and raises the frame and installs a skin or plugin, or adds every argument as a
     * file. args must be non-empty, since args[0] is read, and an empty first argument only raises
     * the window.
     */
    public static void secondaryMain(final String[] args) {
        ensureGuiStarted();
        // Taking the monitor after the flag is set keeps this code from running while the
        // constructor's setup block still holds it.
        synchronized (initializedOkMonitor) {
            SwingUtilities.invokeLater(() -> {
                if (mainFrame.getExtendedState() == Frame.ICONIFIED) {
                    mainFrame.setExtendedState(Frame.NORMAL);
                }
                mainFrame.toFront();
                if (args[0].length() > 0) {
                    if (args[0].endsWith(".jaskin")) {
                        new SkinManager().installSkin(new File(args[0]));
                    } else if (args[0].endsWith(".jaext")) {
                        PluginManager.installPlugin(new File(args[0]));
                    } else {
                        List<File> files = new ArrayList<>();
                        for (String s : args) {
                            files.add(new File(s));
                        }
                        MileNixContext.getInstance().getFrame().addFiles(files);
                    }
                }
            });
        }
    }

    /**
     * Polls every 100 ms until the event thread sets initialized; an interrupt is printed and
     * polling continues, so this returns only after startup finishes.
     */
    private static void ensureGuiStarted() {
        while (!initialized) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * When the site supplies both a code URL and a class name, a background thread loads that
     * class through a new class loader over the URL, creates it with its no-argument constructor,
     * initializes it with the plugin context and registers it with the plugin manager. Reflection
     * and URL errors are printed only in debug mode.
     */
    private void launchOnStartCode() {
        String onStartCodeUrl = MileNixSite.getInstance().getOnStartCodeUrl();
        String onStartCodeClass = MileNixSite.getInstance().getOnStartCodeClassName();
        if (onStartCodeUrl != null && onStartCodeClass != null) {
            new Thread("onStartCodeThread") {
                @Override
                public void run() {
                    try {
                        // The parent is the loader of this anonymous Thread subclass, so the
                        // loaded class can see the application's own classes.
                        URLClassLoader cl = new URLClassLoader(new URL[]{new URL(onStartCodeUrl)}, getClass().getClassLoader());
                        Class clazz = cl.loadClass(onStartCodeClass);
                        MileNixPlugin onStartPlugin = (MileNixPlugin) clazz.getConstructor().newInstance();
                        onStartPlugin.init(MileNixContext.getInstance().getPluginContext());
                        PluginManager.registerPlugin(onStartPlugin);
                    } catch (ReflectiveOperationException | MalformedURLException ex) {
                        if (Config.getConfig().isDebugMode()) {
                            ex.printStackTrace(err);
                        }
                    }
                }
            }.start();
        }
    }

    private static boolean isAtleastJava9() {
        return Double.parseDouble(System.getProperty("java.specification.version")) >= 9;
    }

}
