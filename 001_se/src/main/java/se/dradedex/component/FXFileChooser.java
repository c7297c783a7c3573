package se.dradedex.component;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The native choosers of JavaFX behind the {@link FileChooser} and {@link DirectoryChooser}
 * interfaces. The dialog runs on the FX thread while the calling thread waits, the Swing event
 * queue going on meanwhile. Only file name extension filters carry over to the native dialog,
 * and it shows its own file view.
 */
public class FXFileChooser extends NativeFileChooser implements DirectoryChooser {

    /** Whether JavaFX is there and its toolkit runs, so these choosers can be used. */
    public static final boolean FX_AVAILABLE = startFX();

    private FXFileChooser(boolean directories, boolean multiSelection) {
        this.directories = directories;
        this.multiSelection = multiSelection;
    }

    public static DirectoryChooser createDirectoryChooser() {
        return new FXFileChooser(true, false);
    }

    public static FileChooser createFileChooser() {
        return new FXFileChooser(false, false);
    }

    public static FileChooser createFilesChooser() {
        return new FXFileChooser(false, true);
    }

    private static boolean startFX() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        try {
            Platform.setImplicitExit(false);
            Platform.startup(() -> { });
            return true;
        } catch (IllegalStateException alreadyRunning) {
            return true;
        } catch (Throwable t) {
            // No JavaFX on the class path, or its toolkit cannot start here
            return false;
        }
    }

    @Override
    public void setDialogType(int dialogType) {
        // The kind of dialog is chosen by the show method called
    }

    @Override
    public void setSelectedFile(File file) {
        selectedFiles = file != null ? new File[] {file} : new File[0];
    }

    @Override
    public int showOpenDialog(Component parent) {
        return show(false);
    }

    @Override
    public int showSaveDialog(Component parent) {
        return show(true);
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) {
        return show(false);
    }

    private File initialDirectory() {
        File dir = currentDirectory != null ? currentDirectory
                : getSelectedFile() != null ? getSelectedFile().getParentFile() : null;
        return dir != null && dir.isDirectory() ? dir : null;
    }

    private int show(boolean save) {
        File initialDir = initialDirectory();
        File initialFile = getSelectedFile();
        List<File> chosen = runOnFX(() -> {
            if (directories) {
                javafx.stage.DirectoryChooser dc = new javafx.stage.DirectoryChooser();
                dc.setTitle(title);
                dc.setInitialDirectory(initialDir);
                File f = dc.showDialog(null);
                return f != null ? List.of(f) : null;
            }
            javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
            fc.setTitle(title);
            fc.setInitialDirectory(initialDir);
            if (initialFile != null) {
                fc.setInitialFileName(initialFile.getName());
            }
            if (fileFilter instanceof FileNameExtensionFilter) {
                FileNameExtensionFilter ff = (FileNameExtensionFilter) fileFilter;
                List<String> patterns = new ArrayList<>();
                for (String ext : ff.getExtensions()) {
                    patterns.add("*." + ext);
                }
                fc.getExtensionFilters().add(new ExtensionFilter(ff.getDescription(), patterns));
            }
            if (save) {
                File f = fc.showSaveDialog(null);
                return f != null ? List.of(f) : null;
            } else if (multiSelection) {
                return fc.showOpenMultipleDialog(null);
            } else {
                File f = fc.showOpenDialog(null);
                return f != null ? List.of(f) : null;
            }
        });
        boolean approved = chosen != null && !chosen.isEmpty();
        if (approved) {
            selectedFiles = chosen.toArray(new File[0]);
            currentDirectory = directories ? selectedFiles[0] : selectedFiles[0].getParentFile();
        }
        return closed(approved);
    }

    /**
     * Runs the task on the FX thread and waits for it. On the Swing event thread a secondary loop
     * keeps the events going meanwhile.
     */
    private static <T> T runOnFX(Callable<T> task) {
        AtomicReference<T> result = new AtomicReference<>();
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        Platform.runLater(() -> {
            try {
                result.set(task.call());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                loop.exit();
            }
        });
        loop.enter();
        return result.get();
    }
}
