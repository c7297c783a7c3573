package se.dradedex.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * File and path helpers.
 */
public class IO {

    /** Threads for file system work done beside other work, such as listing folders */
    public static final ExecutorService workerPool = Executors.newCachedThreadPool(new NamedThreadFactory("IO worker"));

    /** Where files sent to the program (e.g. from a phone) are put before they are added */
    public static final File IMPORT_DIR = new File(System.getProperty("java.io.tmpdir"), "milenix-import");

    private IO() {
    }

    /**
     * The name or path without its extension: "a/photo.jpg" gives "a/photo", "photo" stays.
     */
    public static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar)) ? name.substring(0, dot) : name;
    }

    /**
     * The name of the file without its extension.
     */
    public static String baseName(File f) {
        return baseName(f.getName());
    }

    /**
     * The extension of the name or path, without the dot and as it is written, or "" if it has
     * none: "photo.JPG" gives "JPG".
     */
    public static String extensionOf(String name) {
        String base = baseName(name);
        return base.length() < name.length() ? name.substring(base.length() + 1) : "";
    }

    public static String extensionOf(File f) {
        return extensionOf(f.getName());
    }

    /**
     * True for camera thumbnail files (.thm).
     */
    public static boolean isThumbFile(File f) {
        return extensionOf(f).equalsIgnoreCase("thm");
    }

    /**
     * True for files the system keeps beside the user's files: hidden files (such as .DS_Store)
     * other than the program's .milenix folder, and Windows' Thumbs.db and desktop.ini.
     */
    public static boolean isSystemFile(String name) {
        return (name.startsWith(".") && !name.equals(".milenix")) || name.equalsIgnoreCase("Thumbs.db") || name.equalsIgnoreCase("desktop.ini");
    }

    /**
     * The name made safe to use in web addresses: characters other than letters, digits, ".",
     * "-" and "_" become "_", e.g. "My photo #1.jpg" gives "My_photo__1.jpg".
     */
    public static String webSafe(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
        }
        return sb.toString();
    }

    /**
     * Escapes the characters that may not appear in a URL (such as spaces, quotes and non-ASCII
     * letters) as %XX of their UTF-8 bytes. The characters that structure a URL (":/?#&=" etc.)
     * and existing % escapes are kept, so whole addresses and paths can be passed.
     */
    public static String urlEncode(String s) {
        return escape(s, "-._~:/?#[]@!$&'()*+,;=%");
    }

    /**
     * %XX for the UTF-8 bytes of all characters but ASCII letters, digits and those to keep.
     */
    private static String escape(String s, String keep) {
        StringBuilder sb = new StringBuilder(s.length());
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 128 && (Character.isLetterOrDigit(c) || keep.indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Joins two parts of a path or URL with one "/": ("a/", "/b") gives "a/b" and ("a", "/")
     * gives "a/". An empty part gives the other.
     */
    public static String combinePaths(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a + b;
        }
        return a.replaceAll("/+$", "") + "/" + b.replaceAll("^/+", "");
    }

    /**
     * The path to go from the base folder to the target, with "/" between names, e.g. "../res";
     * "." if they are the same. A null base is the working directory.
     */
    public static String relativePath(File target, File base) {
        Path rel = (base != null ? base : new File("")).toPath().toAbsolutePath().normalize().relativize(target.toPath().toAbsolutePath().normalize());
        String s = rel.toString().replace(File.separatorChar, '/');
        return s.isEmpty() ? "." : s;
    }

    /**
     * The relative path from the base folder to the target as used in web pages: names separated
     * by "/", with the characters that can't be in a URL path (such as spaces, "?", "#" and "%")
     * escaped as %XX.
     */
    public static String webPath(Path target, Path base) {
        return escape(relativePath(target.toFile(), base.toFile()), "-._~/!$&'()*+,;=:@");
    }

    /**
     * The path resolved against the base folder, with "." and ".." removed; an absolute path
     * stays as it is and a null path gives the base.
     */
    public static File resolvePath(File base, String path) {
        return path == null ? base : base.toPath().resolve(path).normalize().toFile();
    }

    /**
     * True if dir lies (at any depth) within parent and is not parent itself.
     */
    public static boolean isSubdirectoryOf(File dir, File parent) {
        Path d = dir.toPath().toAbsolutePath().normalize();
        Path p = parent.toPath().toAbsolutePath().normalize();
        return d.startsWith(p) && !d.equals(p);
    }

    /**
     * A file of the name in dir that doesn't exist yet: the name itself, else with "-2", "-3" ...
     * before the extension, e.g. "photo-2.jpg".
     */
    public static File ensureUnique(File dir, String name) {
        File f = new File(dir, name);
        String base = baseName(name), ext = name.substring(base.length());
        for (int i = 2; f.exists(); i++) {
            f = new File(dir, base + "-" + i + ext);
        }
        return f;
    }

    public static void createDirectories(Path dir) throws IOException {
        Files.createDirectories(dir);
    }

    /**
     * Deletes all content of the folder, keeping the folder. Files that can't be deleted are
     * left.
     */
    public static void emptyDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
                    emptyDir(f);
                }
                f.delete();
            }
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        copyFile(src, dst, false, false);
    }

    public static void copyFile(File src, File dst, boolean onlyIfNewer) throws IOException {
        copyFile(src, dst, onlyIfNewer, false);
    }

    /**
     * Copies a file, keeping its modification time, or the content of a folder. A file copied to
     * an existing folder lands in it under its own name.
     *
     * @param onlyIfNewer copy only files whose target is missing or older
     * @param hardLinks make hard links to the files instead of copies where the file system can
     * @return whether hard links can still be made; false once one failed, so that callers can
     * stop trying
     */
    public static boolean copyFile(File src, File dst, boolean onlyIfNewer, boolean hardLinks) throws IOException {
        if (src.isDirectory()) {
            return copyDirectoryContent(src, dst, onlyIfNewer, null, hardLinks);
        }
        if (dst.isDirectory()) {
            dst = new File(dst, src.getName());
        }
        Path s = src.toPath(), d = dst.toPath();
        if (Files.exists(d) && (Files.isSameFile(s, d) || onlyIfNewer && dst.lastModified() >= src.lastModified())) {
            return hardLinks;
        }
        if (hardLinks) {
            try {
                Files.deleteIfExists(d);
                Files.createLink(d, s);
                return true;
            } catch (IOException | UnsupportedOperationException ex) {
                hardLinks = false; // E.g. another disk, or a file system without links: copy
            }
        }
        Files.copy(s, d, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        return hardLinks;
    }

    public static void copyDirectoryContent(File src, File dst, boolean onlyIfNewer) throws IOException {
        copyDirectoryContent(src, dst, onlyIfNewer, null, false);
    }

    /**
     * Copies the files and folders in src (those the filter accepts, or all if it is null) into
     * dst, at all depths, creating dst if needed. See {@link #copyFile(File, File, boolean, boolean)}.
     */
    public static boolean copyDirectoryContent(File src, File dst, boolean onlyIfNewer, FileFilter filter, boolean hardLinks) throws IOException {
        Files.createDirectories(dst.toPath());
        File[] files = src.listFiles(filter);
        if (files != null) {
            for (File f : files) {
                File target = new File(dst, f.getName());
                hardLinks = f.isDirectory() ? copyDirectoryContent(f, target, onlyIfNewer, filter, hardLinks)
                        : copyFile(f, target, onlyIfNewer, hardLinks);
            }
        }
        return hardLinks;
    }

    /**
     * Reads a properties file. Files in UTF-8 are read as such, others as ISO-8859-1 (the form
     * Properties.store writes).
     */
    public static Properties readPropertyFile(File f) throws IOException {
        Properties props = new Properties();
        props.load(new StringReader(readTextFile(f)));
        return props;
    }

    /**
     * Reads a properties file into a map that keeps the order of the file.
     */
    public static Map<String, String> readMapFile(File f) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                return map.put((String) key, (String) value);
            }
        }.load(new StringReader(readTextFile(f)));
        return map;
    }

    /**
     * Reads a text file in UTF-8 (without any byte order mark), or in ISO-8859-1 if it isn't
     * valid UTF-8.
     */
    public static String readTextFile(File f) throws IOException {
        byte[] bytes = Files.readAllBytes(f.toPath());
        String s;
        try {
            s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException ex) {
            s = new String(bytes, StandardCharsets.ISO_8859_1);
        }
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    public static void writeTextFile(String s, File f, String encoding) throws IOException {
        Files.write(f.toPath(), s.getBytes(encoding));
    }

    public static void writeBytes(byte[] bytes, File f) throws IOException {
        Files.write(f.toPath(), bytes);
    }

    /**
     * Copies what the URL gives to out.
     */
    public static void downloadFile(URL url, OutputStream out) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(60000);
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(out);
        }
    }

    /**
     * Closes, ignoring null and errors.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
                // Nothing left to do with it
            }
        }
    }
}
