/*
 * Picks a directory or file chooser from the platform and the native-dialog setting. On Mac,
 * single selection gets AWT choosers and multi-selection gets the native chooser when enabled.
 * Elsewhere the choice is between JavaFX and Swing choosers, except that Windows always gets its
 * own chooser for multi-selection. Also resolves a starting pictures folder from preferences.
 */
package se.dradedex.component;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Optional;
import java.util.prefs.Preferences;


import se.dradedex.component.mac.MacFileChooser;
import se.dradedex.component.windows.WindowsFileChooser;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.DeferredChooser;
import se.dradedex.milenix.MileNix;
import se.dradedex.util.Platform;

public class ChooserFactory {

    /**
     * Off Mac, the JavaFX chooser is used only when native dialogs are configured and JavaFX is
     * available; otherwise a deferred Swing chooser is returned.
     */
    public static DirectoryChooser createDirectoryChooser(Window parent) {
        if (Platform.isMac()) {
            return new MacAWTDirectoryChooser(parent);
        } else {
            if (Config.getConfig().isUseNativeFileDialogs() && FXFileChooser.FX_AVAILABLE) {
                return FXFileChooser.createDirectoryChooser();
            } else {
                return new DeferredChooser<>(JDirectoryChooser.class);
            }
        }
    }

    public static FileChooser createFileChooser(Window parent) {
        if (Platform.isMac()) {
            return new MacAWTFileChooser(parent);
        } else {
            if (Config.getConfig().isUseNativeFileDialogs() && FXFileChooser.FX_AVAILABLE) {
                return FXFileChooser.createFileChooser();
            } else {
                return new DeferredChooser<>(JSwingFileChooser.class);
            }
        }
    }

    public static FileChooser createFilesChooser(Frame parent) {
        return createFilesChooser((Window) parent);
    }

    /**
     * Any Throwable from the native Mac chooser is printed and control falls through to the
     * generic choice, which on Mac yields the JavaFX or Swing chooser by the same setting.
     */
    public static FileChooser createFilesChooser(Window parent) {
        FileChooser chooser;
        if (Platform.isMac() && Config.getConfig().isUseNativeFileDialogs()) {
            try {
                chooser = new MacFileChooser();
                chooser.setMultiSelectionEnabled(true);
                return chooser;
            } catch (Throwable t) {
                // Native Mac chooser unavailable, fall back to the other choosers
                System.err.println(t);
            }
        }

        chooser = Platform.isWindows() ? new WindowsFileChooser()
                : (Config.getConfig().isUseNativeFileDialogs()
                    ? FXFileChooser.createFilesChooser()
                    : new JSwingFileChooser());
        chooser.setMultiSelectionEnabled(true);
        return chooser;
    }

    /**
     * A stored initialPicturesPath preference wins over the my.pictures.path system property; with
     * neither set the result is empty. The directory is not checked for existence.
     */
    public static Optional<File> getMyPicturesDirectory() {
        Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
        String initialPicturesPath = prefs.get("initialPicturesPath", null);
        File dir = null;
        if (initialPicturesPath != null) {
            dir = new File(initialPicturesPath);
        } else {
            String myPicturesPath = System.getProperty("my.pictures.path");
            if (myPicturesPath != null) {
                dir = new File(myPicturesPath);
            }
        }
        return Optional.ofNullable(dir);
    }
}
