package se.dradedex.milenix;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;

import se.dradedex.util.IO;

/**
 * Loads, initialises, registers and installs plug-ins. Plug-ins live in the plugins folder of
 * the user's config folder or its subfolders, as classes or jar files; they name their
 * MileNixPlugin classes the Java service way, in META-INF/services/se.dradedex.milenix.MileNixPlugin.
 */
public class PluginManager {

    private static final List<MileNixPlugin> loaded = new ArrayList<>();
    private static final List<MileNixPlugin> plugins = new CopyOnWriteArrayList<>();

    private PluginManager() {
    }

    /**
     * Loads the plug-ins of the plugins folder; initPlugins starts them.
     */
    public static synchronized void loadPlugins() {
        File dir = Config.getConfig().pluginsDir;
        List<URL> urls = new ArrayList<>();
        try {
            addClassPath(dir, urls, 2);
            ClassLoader cl = new URLClassLoader(urls.toArray(new URL[0]), PluginManager.class.getClassLoader());
            for (MileNixPlugin plugin : ServiceLoader.load(MileNixPlugin.class, cl)) {
                loaded.add(plugin);
            }
        } catch (MalformedURLException | ServiceConfigurationError ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Adds the folder and, down to the depth, its jar files and subfolders.
     */
    private static void addClassPath(File dir, List<URL> urls, int depth) throws MalformedURLException {
        urls.add(dir.toURI().toURL());
        File[] files = dir.listFiles();
        for (File f : files != null && depth > 0 ? files : new File[0]) {
            if (f.getName().endsWith(".jar")) {
                urls.add(f.toURI().toURL());
            } else if (f.isDirectory() && !f.getName().equals("META-INF")) {
                addClassPath(f, urls, depth - 1);
            }
        }
    }

    /**
     * Initialises and registers the loaded plug-ins.
     */
    public static synchronized void initPlugins() {
        for (MileNixPlugin plugin : loaded) {
            try {
                plugin.init(MileNixContext.getInstance().getPluginContext());
                registerPlugin(plugin);
            } catch (RuntimeException | LinkageError ex) {
                ex.printStackTrace(System.err);
            }
        }
        loaded.clear();
    }

    /**
     * Registers an initialised plug-in, so it is asked at exit.
     */
    public static void registerPlugin(MileNixPlugin plugin) {
        plugins.add(plugin);
    }

    /**
     * True if every registered plug-in lets the program exit.
     */
    public static boolean onExit() {
        for (MileNixPlugin plugin : plugins) {
            if (!plugin.onExit()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unpacks a .jaext file into the plugins folder; the plug-in starts with the next start of
     * the program.
     */
    public static void installPlugin(File file) {
        String name = IO.baseName(file.getName());
        try {
            SkinManager.unzip(file, Config.getConfig().pluginsDir, name);
            JOptionPane.showMessageDialog(MileNix.mainFrame, Msg.get("ui.pluginInstalled", name), "mileNix", JOptionPane.INFORMATION_MESSAGE);
        } catch (java.io.IOException ex) {
            JOptionPane.showMessageDialog(MileNix.mainFrame, Msg.get("ui.pluginInstallError", name, ex.getMessage()), "mileNix", JOptionPane.ERROR_MESSAGE);
        }
    }
}
