package se.dradedex.component.windows;

import javax.swing.JFileChooser;

import se.dradedex.component.FileChooser;

/**
 * The file chooser used on Windows: the Swing chooser, which there takes the look of the system's
 * own dialog.
 */
public class WindowsFileChooser extends JFileChooser implements FileChooser {
}
