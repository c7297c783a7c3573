package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The recently used project files, most recent first, kept in recent-projects.txt of the user's
 * config folder. At most the number of the preferences' recentProjects are kept.
 */
public class RecentProjectFiles {

    private static RecentProjectFiles instance;

    private final File store = new File(MiniConfig.getMiniConfig().configDir, "recent-projects.txt");
    private final List<File> files = new ArrayList<>();

    private RecentProjectFiles() {
        try {
            if (store.exists()) {
                for (String line : Files.readAllLines(store.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isBlank()) {
                        files.add(new File(line));
                    }
                }
            }
        } catch (IOException ex) {
            System.err.println("Can't read " + store + ": " + ex);
        }
    }

    public static synchronized RecentProjectFiles getInstance() {
        if (instance == null) {
            instance = new RecentProjectFiles();
        }
        return instance;
    }

    /**
     * The files that still exist, most recent first.
     */
    public synchronized List<File> getFiles() {
        List<File> existing = new ArrayList<>();
        for (File f : files) {
            if (f.exists()) {
                existing.add(f);
            }
        }
        return existing;
    }

    /**
     * Puts the file first.
     */
    public synchronized void addFile(File file) {
        files.remove(file);
        files.add(0, file);
        save();
    }

    /**
     * Puts the new file in the old one's place, after a rename or move.
     */
    public synchronized void replaceFile(File oldFile, File newFile) {
        int i = files.indexOf(oldFile);
        files.remove(oldFile);
        files.remove(newFile);
        files.add(i >= 0 ? Math.min(i, files.size()) : 0, newFile);
        save();
    }

    private void save() {
        while (files.size() > Config.getConfig().getRecentProjects()) {
            files.remove(files.size() - 1);
        }
        List<String> lines = new ArrayList<>();
        files.forEach(f -> lines.add(f.getAbsolutePath()));
        try {
            store.getParentFile().mkdirs();
            Files.write(store.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            System.err.println("Can't write " + store + ": " + ex);
        }
    }
}
