package se.dradedex.milenix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The lifeboat: a lifeboat.zip written into an album holding the project's settings
 * (milenix-settings.jap, without the local folders and account), from which the project can be
 * made again.
 */
public class RecoveryTool {

    private static final String LIFEBOAT = "lifeboat.zip";

    private RecoveryTool() {
    }

    /**
     * Writes the lifeboat of the engine's project to the stream and closes it.
     */
    public static void createLifeboat(MileNixContext context, AlbumBean engine, AlbumObject root, OutputStream out) throws IOException {
        ProjectSettings settings = new ProjectSettings(engine);
        settings.main.keySet().removeAll(Arrays.asList("directory", "outputDirectory", "accountProfileName",
                "remoteDirectory", "albumAddress", "notes"));
        Properties props = new Properties();
        settings.main.forEach((k, v) -> props.setProperty(k.toString(), String.valueOf(v)));
        settings.skin.forEach((k, v) -> props.setProperty("skin." + k, String.valueOf(v)));
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(AlbumProject.PROJECT_FILE_NAME));
            props.store(zip, root != null ? root.getName() : null);
            zip.closeEntry();
        }
    }

    /**
     * Makes a project in projectDir from the lifeboat of the album in albumDir: the album's
     * settings, with projectDir as image folder and albumDir as output folder.
     */
    public static void recreateProjectFromAlbum(File albumDir, File projectDir) throws IOException {
        File lifeboat = new File(albumDir, LIFEBOAT);
        try (ZipFile zip = new ZipFile(lifeboat)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().endsWith(".jap")) {
                    Properties props = new Properties();
                    try (InputStream in = zip.getInputStream(entry)) {
                        props.load(in);
                    }
                    props.setProperty("directory", projectDir.getAbsolutePath());
                    props.setProperty("outputDirectory", albumDir.getAbsolutePath());
                    try (OutputStream out = new FileOutputStream(new File(projectDir, AlbumProject.PROJECT_FILE_NAME))) {
                        props.store(out, "MileNix Project");
                    }
                    return;
                }
            }
        }
        throw new IOException(Msg.get("ui.projectFileNotFoundError", lifeboat));
    }
}
