package se.dradedex.milenix;

import java.io.File;

import javax.swing.JMenuItem;

/**
 * Menu item for a project file: shows the project's name, the full path as tool tip.
 */
public class JFileMenuItem extends JMenuItem {

    private final File file;

    public JFileMenuItem(File file) {
        super(AlbumProject.getName(file));
        this.file = file;
        setToolTipText(file.getAbsolutePath());
    }

    public File getFullPath() {
        return file;
    }
}
