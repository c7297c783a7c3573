package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * What the choosers over a native dialog ({@link MacAWTFileChooser}, {@link FXFileChooser}) keep
 * between showings: the settings for the dialog, the files chosen in it and the listeners told how
 * it closed.
 */
abstract class NativeFileChooser implements FileChooser {

    String title;
    boolean directories;
    boolean multiSelection;
    FileFilter fileFilter;
    File currentDirectory;
    File[] selectedFiles = new File[0];
    private final List<ActionListener> listeners = new ArrayList<>();

    @Override
    public void setDialogTitle(String title) {
        this.title = title;
    }

    @Override
    public void setFileSelectionMode(int mode) {
        directories = mode == JFileChooser.DIRECTORIES_ONLY;
    }

    @Override
    public void setMultiSelectionEnabled(boolean b) {
        multiSelection = b;
    }

    @Override
    public void setFileFilter(FileFilter filter) {
        fileFilter = filter;
    }

    /**
     * The native dialog draws its own files, so a file view is not used.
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

    /**
     * Tells the listeners how the dialog closed.
     *
     * @return what the show methods return
     */
    int closed(boolean approved) {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                approved ? JFileChooser.APPROVE_SELECTION : JFileChooser.CANCEL_SELECTION);
        for (ActionListener l : new ArrayList<>(listeners)) {
            l.actionPerformed(e);
        }
        return approved ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
    }
}
