package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * The Swing chooser of one directory.
 */
public class JDirectoryChooser extends JFileChooser implements DirectoryChooser {

    public JDirectoryChooser() {
        setFileSelectionMode(DIRECTORIES_ONLY);
        setAcceptAllFileFilterUsed(false);
    }
}
