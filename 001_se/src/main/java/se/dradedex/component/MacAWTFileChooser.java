package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * A {@link FileChooser} over the AWT file dialog, which on the Mac is the native one. Directories
 * are chosen by the same dialog when the selection mode is DIRECTORIES_ONLY (through the
 * "apple.awt.fileDialogForDirectories" property).
 */
public class MacAWTFileChooser implements FileChooser {

    private static final String FOR_DIRECTORIES = "apple.awt.fileDialogForDirectories";
    private final Window parent;
    private final List<ActionListener> listeners = new ArrayList<>();
    private String title;
    private int dialogType = JFileChooser.OPEN_DIALOG;
    private int selectionMode = JFileChooser.FILES_ONLY;
    private boolean multiSelection;
    private FileFilter fileFilter;
    private File currentDirectory;
    private File[] selectedFiles = new File[0];

    public MacAWTFileChooser(Window parent) {
        this.parent = parent;
    }

    @Override
    public void setDialogTitle(String title) {
        this.title = title;
    }

    @Override
    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    @Override
    public void setFileSelectionMode(int mode) {
        this.selectionMode = mode;
    }

    @Override
    public void setMultiSelectionEnabled(boolean b) {
        this.multiSelection = b;
    }

    @Override
    public void setFileFilter(FileFilter filter) {
        this.fileFilter = filter;
    }

    /**
     * The AWT dialog shows files its own way, so a file view is not used.
     */
    @Override
    public void setFileView(FileView fileView) {
    }

    @Override
    public void setCurrentDirectory(File dir) {
        currentDirectory = dir;
    }

    @Override
    public File getCurrentDirectory() {
        return currentDirectory;
    }

    @Override
    public void setSelectedFile(File file) {
        selectedFiles = file == null ? new File[0] : new File[] { file };
        if (file != null && file.getParentFile() != null) {
            currentDirectory = file.getParentFile();
        }
    }

    @Override
    public File getSelectedFile() {
        return selectedFiles.length > 0 ? selectedFiles[0] : null;
    }

    @Override
    public File[] getSelectedFiles() {
        return selectedFiles.clone();
    }

    @Override
    public void addActionListener(ActionListener l) {
        listeners.add(l);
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
        dialog.setMultipleMode(multiSelection);
        if (fileFilter != null) {
            dialog.setFilenameFilter((dir, name) -> fileFilter.accept(new File(dir, name)));
        }
        boolean directories = selectionMode == JFileChooser.DIRECTORIES_ONLY;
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
            currentDirectory = directories ? files[0].getParentFile() : new File(dialog.getDirectory());
        }
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                approved ? JFileChooser.APPROVE_SELECTION : JFileChooser.CANCEL_SELECTION);
        for (ActionListener l : listeners) {
            l.actionPerformed(e);
        }
        return approved ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
    }
}
