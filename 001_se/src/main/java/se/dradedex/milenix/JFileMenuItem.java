package se.dradedex.milenix;

import java.io.File;

import javax.swing.JMenuItem;

/**
 * Menu item for a file: shows the file's name (without extension), the full path as tool tip.
 */
public class JFileMenuItem extends JMenuItem {

    private final File file;

    public JFileMenuItem(File file) {
        super(file.getName().replaceFirst("\\.[^.]*$", ""));
        this.file = file;
        setToolTipText(file.getAbsolutePath());
    }

    public File getFullPath() {
        return file;
    }
}
