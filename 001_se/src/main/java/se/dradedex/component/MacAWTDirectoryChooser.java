package se.dradedex.component;

import java.awt.Window;

import javax.swing.JFileChooser;

/**
 * A {@link DirectoryChooser} over the AWT file dialog in its directory mode, which on the Mac is
 * the native folder chooser.
 */
public class MacAWTDirectoryChooser extends MacAWTFileChooser implements DirectoryChooser {

    public MacAWTDirectoryChooser(Window parent) {
        super(parent);
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }
}
