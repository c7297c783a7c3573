package se.dradedex.component.mac;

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

import se.dradedex.component.FileChooser;

/**
 * The native file dialog of macOS, by way of AWT's FileDialog. It can choose several files at
 * once. Only used on macOS, for choosing files.
 */
public class MacFileChooser implements FileChooser {

    private String title;
    private int dialogType = JFileChooser.OPEN_DIALOG;
    private boolean multiSelection;
    private FileFilter filter;
    private File currentDirectory;
    private File[] selectedFiles = new File[0];
    private final List<ActionListener> listeners = new ArrayList<>();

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
        // The dialog chooses files
    }

    @Override
    public void setMultiSelectionEnabled(boolean b) {
        multiSelection = b;
    }

    @Override
    public void setFileFilter(FileFilter filter) {
        this.filter = filter;
    }

    @Override
    public void setFileView(FileView fileView) {
        // The native dialog draws its files itself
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
        selectedFiles = file != null ? new File[] { file } : new File[0];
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
        dialogType = JFileChooser.OPEN_DIALOG;
        return show(parent, FileDialog.LOAD);
    }

    @Override
    public int showSaveDialog(Component parent) {
        dialogType = JFileChooser.SAVE_DIALOG;
        return show(parent, FileDialog.SAVE);
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) {
        return show(parent, dialogType == JFileChooser.SAVE_DIALOG ? FileDialog.SAVE : FileDialog.LOAD);
    }

    private int show(Component parent, int mode) {
        Window owner = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        FileDialog dialog = owner instanceof Dialog ? new FileDialog((Dialog) owner, title, mode)
                : new FileDialog((Frame) (owner instanceof Frame ? owner : null), title, mode);
        dialog.setMultipleMode(multiSelection && mode == FileDialog.LOAD);
        if (currentDirectory != null) {
            dialog.setDirectory(currentDirectory.getPath());
        }
        if (getSelectedFile() != null) {
            dialog.setFile(getSelectedFile().getName());
        }
        if (filter != null) {
            dialog.setFilenameFilter((dir, name) -> filter.accept(new File(dir, name)));
        }
        dialog.setVisible(true);
        File[] files = dialog.getFiles();
        boolean approved = files.length > 0;
        if (approved) {
            selectedFiles = files;
            if (dialog.getDirectory() != null) {
                currentDirectory = new File(dialog.getDirectory());
            }
        }
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                approved ? JFileChooser.APPROVE_SELECTION : JFileChooser.CANCEL_SELECTION);
        for (ActionListener l : listeners) {
            l.actionPerformed(e);
        }
        return approved ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
    }
}
