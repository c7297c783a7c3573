package se.dradedex.component;

import java.awt.Component;
import java.io.File;

/**
 * What a {@link FileChooser} and a {@link DirectoryChooser} have in common: pick one path, starting
 * in a given directory. showOpenDialog returns JFileChooser.APPROVE_OPTION when a path was chosen.
 */
public interface PathChooser {

    void setDialogTitle(String title);

    void setCurrentDirectory(File dir);

    File getCurrentDirectory();

    void setSelectedFile(File file);

    File getSelectedFile();

    int showOpenDialog(Component parent);
}
