package se.dradedex.component.mac;

import java.awt.Component;

import javax.swing.JFileChooser;

import se.dradedex.component.MacAWTFileChooser;

/**
 * The native file dialog of macOS, by way of AWT's FileDialog. It can choose several files at
 * once. Only used on macOS, for choosing files.
 */
public class MacFileChooser extends MacAWTFileChooser {

    public MacFileChooser() {
        super(null);
    }

    @Override
    public void setFileSelectionMode(int mode) {
        // The dialog chooses files
    }

    @Override
    public int showOpenDialog(Component parent) {
        setDialogType(JFileChooser.OPEN_DIALOG);
        return super.showOpenDialog(parent);
    }

    @Override
    public int showSaveDialog(Component parent) {
        setDialogType(JFileChooser.SAVE_DIALOG);
        return super.showSaveDialog(parent);
    }
}
