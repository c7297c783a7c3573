package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * A {@link FileChooser} over the AWT file dialog, which on the Mac is the native one. Directories
 * are chosen by the same dialog when the selection mode is DIRECTORIES_ONLY (through the
 * "apple.awt.fileDialogForDirectories" property).
 */
public class MacAWTFileChooser extends NativeFileChooser {

    private static final String FOR_DIRECTORIES = "apple.awt.fileDialogForDirectories";
    private final Window parent;
    private int dialogType = JFileChooser.OPEN_DIALOG;

    public MacAWTFileChooser(Window parent) {
        this.parent = parent;
    }

    @Override
    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    @Override
    public void setSelectedFile(File file) {
        selectedFiles = file == null ? new File[0] : new File[] { file };
        if (file != null && file.getParentFile() != null) {
            currentDirectory = file.getParentFile();
        }
    }

    @Override
    public int showOpenDialog(Component parent) {
        return show(parent, FileDialog.LOAD);
    }

    @Override
    public int showSaveDialog(Component parent) {
        return show(parent, FileDialog.SAVE);
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) {
        return show(parent, dialogType == JFileChooser.SAVE_DIALOG ? FileDialog.SAVE : FileDialog.LOAD);
    }

    private int show(Component c, int mode) {
        Window owner = c == null ? parent : c instanceof Window w ? w : SwingUtilities.getWindowAncestor(c);
        FileDialog dialog = owner instanceof Dialog d ? new FileDialog(d, title, mode)
                : new FileDialog(owner instanceof Frame f ? f : (Frame) null, title, mode);
        if (currentDirectory != null) {
            dialog.setDirectory(currentDirectory.getPath());
        }
        if (getSelectedFile() != null) {
            dialog.setFile(getSelectedFile().getName());
        }
        // Several files are only chosen for opening
        dialog.setMultipleMode(multiSelection && mode == FileDialog.LOAD);
        if (fileFilter != null) {
            dialog.setFilenameFilter((dir, name) -> fileFilter.accept(new File(dir, name)));
        }
        String old = System.getProperty(FOR_DIRECTORIES);
        System.setProperty(FOR_DIRECTORIES, String.valueOf(directories));
        try {
            dialog.setVisible(true);
        } finally {
            if (old == null) {
                System.clearProperty(FOR_DIRECTORIES);
            } else {
                System.setProperty(FOR_DIRECTORIES, old);
            }
        }
        File[] files = dialog.getFiles();
        boolean approved = files != null && files.length > 0;
        if (approved) {
            selectedFiles = files;
            if (directories) {
                currentDirectory = files[0].getParentFile();
            } else if (dialog.getDirectory() != null) {
                currentDirectory = new File(dialog.getDirectory());
            }
        }
        return closed(approved);
    }
}
