package se.dradedex.milenix;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import se.dradedex.util.Platform;

/**
 * The desktop, with what java.awt.Desktop does not do on every platform.
 */
public class MyDesktop {

    private static final MyDesktop desktop = new MyDesktop();

    public static MyDesktop getDesktop() {
        return desktop;
    }

    /**
     * Shows the file in the system's file manager: selected where the platform can do it, else
     * its folder is opened. A failure is printed.
     */
    public void browseFileDirectory(File file) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                Desktop.getDesktop().browseFileDirectory(file);
            } else if (Platform.isWindows()) {
                new ProcessBuilder("explorer", "/select," + file.getAbsolutePath()).start();
            } else {
                Desktop.getDesktop().open(file.isDirectory() ? file : file.getAbsoluteFile().getParentFile());
            }
        } catch (IOException | RuntimeException ex) {
            System.err.println("Can't show " + file + ": " + ex);
        }
    }
}
