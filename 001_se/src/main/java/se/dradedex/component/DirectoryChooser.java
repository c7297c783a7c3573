package se.dradedex.component;

import java.awt.Component;
import java.io.File;

/**
 * A chooser of one directory, as handed out by {@link ChooserFactory}. The members match those of
 * {@link javax.swing.JFileChooser}; showOpenDialog returns JFileChooser.APPROVE_OPTION (0) when a
 * directory was chosen.
 */
public interface DirectoryChooser extends PathChooser {

    void setDialogTitle(String title);

    void setCurrentDirectory(File dir);

    void setSelectedFile(File file);

    File getSelectedFile();

    int showOpenDialog(Component parent);
}
