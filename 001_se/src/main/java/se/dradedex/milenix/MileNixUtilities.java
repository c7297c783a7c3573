package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.IO;
import se.dradedex.util.Item;

/**
 * Helpers of the application: project files and their variables, skin hints, timing and the
 * event thread.
 * <p>
 * In a project file, skin variables are keys prefixed "skin." and user variables keys prefixed
 * "user."; all other keys are ordinary settings.
 */
public class MileNixUtilities {

    private static final String SKIN_PREFIX = "skin.";
    private static final String USER_PREFIX = "user.";

    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MileNix scheduler");
        t.setDaemon(true);
        return t;
    });

    private MileNixUtilities() {
    }

    /**
     * Runs the task later on the event thread, also when called there: the caller's event (such as
     * a project load that fills the UI after choosing the skin) ends before the task runs.
     */
    public static void runOnAWT(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /**
     * Runs the task once after the delay, on a background thread.
     */
    public static ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return scheduler.schedule(task, delay, unit);
    }

    /**
     * Fills the combo with the files of the folder that the filter accepts: each item's value is
     * the file name, its text the name without extension.
     */
    public static void fillCombo(JComboBox combo, File dir, FileFilter filter) {
        File[] files = dir.listFiles(filter);
        fillCombo(combo, files != null ? files : new File[0]);
    }

    /**
     * As above, over the folders of the chain; a user's file hides the program's of that name.
     */
    public static void fillCombo(JComboBox combo, ChainedDirectory dir, FileFilter filter) {
        fillCombo(combo, dir.listFiles(filter));
    }

    private static void fillCombo(JComboBox combo, File[] files) {
        java.util.Arrays.sort(files);
        combo.removeAllItems();
        for (File f : files) {
            combo.addItem(new Item(f.getName(), IO.baseName(f.getName())));
        }
    }

    /** The skin variables of project properties, without their "skin." prefix. */
    public static Map getSkinVariables(Properties props) {
        return getPrefixed(props, SKIN_PREFIX);
    }

    /** The user variables of project properties, without their "user." prefix. */
    public static Map getUserVariables(Properties props) {
        return getPrefixed(props, USER_PREFIX);
    }

    /** The settings of project properties that are neither skin nor user variables. */
    public static Map getOrdinaryVariables(Properties props) {
        Map<String, Object> vars = new HashMap<>();
        props.forEach((k, v) -> {
            String key = k.toString();
            if (!key.startsWith(SKIN_PREFIX) && !key.startsWith(USER_PREFIX)) {
                vars.put(key, v);
            }
        });
        return vars;
    }

    private static Map<String, Object> getPrefixed(Properties props, String prefix) {
        Map<String, Object> vars = new HashMap<>();
        props.forEach((k, v) -> {
            if (k.toString().startsWith(prefix)) {
                vars.put(k.toString().substring(prefix.length()), v);
            }
        });
        return vars;
    }

    /**
     * Reads a project file with the hints of its skin and style under it.
     */
    public static Properties importProject(File projectFile) throws IOException {
        return importProject(projectFile, true);
    }

    /**
     * Reads a project file; with includeHints, the hints of its skin and style lie under the
     * project's own settings. A project saved in its image folder (ignoreDirectory) takes the
     * folder it is in as its image folder.
     */
    public static Properties importProject(File projectFile, boolean includeHints) throws IOException {
        Properties props = IO.readPropertyFile(projectFile);
        if ("true".equals(props.getProperty("ignoreDirectory"))) {
            props.setProperty("directory", projectFile.getAbsoluteFile().getParent());
        }
        String skin = props.getProperty("skin");
        if (!includeHints || skin == null) {
            return props;
        }
        Properties all = loadHints(skin, props.getProperty("style"));
        all.putAll(props);
        return all;
    }

    /**
     * The settings a skin suggests: the skin's hints.jap, overridden by the style's
     * styles/&lt;style name&gt;.jap. Missing files give no hints.
     */
    public static Properties loadHints(String skin, String style) throws IOException {
        Properties hints = new Properties();
        File skinDir = Config.getConfig().chainedSkinsDir.getFile(skin);
        File[] files = {new File(skinDir, "hints.jap"),
            style != null ? new File(skinDir, "styles/" + IO.baseName(style) + ".jap") : null};
        for (File f : files) {
            if (f != null && f.exists()) {
                hints.putAll(IO.readPropertyFile(f));
            }
        }
        return hints;
    }

    /**
     * True if the output file is missing or older than its source.
     */
    public static boolean isDirty(File output, File source) {
        return !output.exists() || output.lastModified() < source.lastModified();
    }

    /**
     * The newest modification time of the folder and all objects below it.
     */
    public static long deepLastModified(AlbumObject folder) throws IOException {
        long last = Math.max(folder.getLastModified(), folder.getMetaLastModified());
        for (AlbumObject ao : folder.getChildren()) {
            last = Math.max(last, ao.isFolder() ? deepLastModified(ao) : Math.max(ao.getLastModified(), ao.getMetaLastModified()));
        }
        return last;
    }

    /**
     * Counts the included objects below the folder by category.
     */
    public static CategoryCount countCategories(AlbumObject folder) throws IOException {
        CategoryCount count = new CategoryCount();
        count.add(folder);
        return count;
    }

    /**
     * The number of included objects of each category below a folder.
     */
    public static class CategoryCount {

        private final Map<Category, Integer> counts = new EnumMap<>(Category.class);

        private void add(AlbumObject folder) {
            for (AlbumObject ao : folder.getChildren()) {
                if (ao.isIncluded()) {
                    counts.merge(ao.getCategory(), 1, Integer::sum);
                    if (ao.isFolder()) {
                        add(ao);
                    }
                }
            }
        }

        /** The objects that are neither folders nor web pages. */
        public int getFileCount() {
            int files = 0;
            for (Map.Entry<Category, Integer> e : counts.entrySet()) {
                if (e.getKey() != Category.folder && e.getKey() != Category.webPage) {
                    files += e.getValue();
                }
            }
            return files;
        }
    }
}
