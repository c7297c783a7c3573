package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.util.IO;

/**
 * Installs skins (.jaskin or .zip files) into the user's skins folder.
 */
public class SkinManager {

    private boolean exitOnClose;

    /**
     * Exit the program once the installation has been reported, for installs from the command
     * line.
     */
    public void setExitOnClose(boolean exitOnClose) {
        this.exitOnClose = exitOnClose;
    }

    /**
     * Unpacks the skin into the skins folder, refreshes the skin chooser and reports the result.
     * A file holding one top folder is unpacked as it is; otherwise into a folder named after the
     * file.
     */
    public void installSkin(File skinFile) {
        String name = IO.baseName(skinFile.getName());
        try {
            unzip(skinFile, Config.getConfig().skinsDir, name);
            if (MileNix.mainFrame != null) {
                SwingUtilities.invokeLater(MileNix.mainFrame.mainSettingsPanel::scanSkins);
            }
            JOptionPane.showMessageDialog(MileNix.mainFrame, Msg.get("ui.skinInstalled", name), "mileNix", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(MileNix.mainFrame, Msg.get("ui.skinInstallError", name, ex.getMessage()), "mileNix", JOptionPane.ERROR_MESSAGE);
        }
        if (exitOnClose) {
            System.exit(0);
        }
    }

    /**
     * Downloads the skin from the address in the background and installs it; then runs
     * whenInstalled (if any) on the event thread.
     */
    public void installSkin(String skinName, URL url, Runnable whenInstalled) {
        new Thread("Skin installer") {
            @Override
            public void run() {
                try {
                    File file = new File(Files.createTempDirectory("skin").toFile(), skinName + ".jaskin");
                    try {
                        URLConnection connection = url.openConnection();
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(60000);
                        try (InputStream in = connection.getInputStream()) {
                            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        installSkin(file);
                    } finally {
                        file.delete();
                        file.getParentFile().delete();
                    }
                    if (whenInstalled != null) {
                        SwingUtilities.invokeLater(whenInstalled);
                    }
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(MileNix.mainFrame, Msg.get("ui.skinInstallError", skinName, ex.toString()), "mileNix", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.start();
    }

    /**
     * Unpacks the zip file into the folder: as it is when all entries lie in one top folder,
     * else into the subfolder of the given name.
     */
    static void unzip(File zipFile, File dir, String name) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            String top = null;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String entry = e.nextElement().getName();
                String first = entry.indexOf('/') > 0 ? entry.substring(0, entry.indexOf('/')) : "";
                top = top == null || top.equals(first) ? first : "";
            }
            File dest = (top == null || top.isEmpty() ? new File(dir, name) : dir).getCanonicalFile();
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File f = new File(dest, entry.getName()).getCanonicalFile();
                if (!f.toPath().startsWith(dest.toPath())) {
                    throw new IOException("Bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
