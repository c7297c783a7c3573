/*
 * Holds a JFileChooser subclass and builds it on the first call to any FileChooser or
 * DirectoryChooser method, through its no-argument constructor. Each method shown goes through
 * chooser(), so titles, filters and directories set before a dialog are applied to the same
 * instance and kept for later dialogs.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.FileChooser;

/**
 * A Swing file chooser that is only built when first used, since building one is slow.
 */
public class DeferredChooser<T extends JFileChooser> implements FileChooser, DirectoryChooser {

    /**
     * Must have a no-argument constructor, since chooser() builds the instance through it.
     */
    private final Class<T> chooserClass;
    private T chooser;

    public DeferredChooser(Class<T> chooserClass) {
        this.chooserClass = chooserClass;
    }

    /**
     * Synchronized so that two threads calling at once see one chooser and never build a second
     * one.
     */
    private synchronized T chooser() {
        if (chooser == null) {
            try {
                chooser = chooserClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                // A missing or inaccessible constructor, or one that throws, surfaces here;
                // chooser stays null, so the next call tries again.
                throw new IllegalStateException(ex);
            }
        }
        return chooser;
    }

    @Override
    public void setDialogTitle(String title) {
        chooser().setDialogTitle(title);
    }

    @Override
    public void setDialogType(int dialogType) {
        chooser().setDialogType(dialogType);
    }

    @Override
    public void setFileSelectionMode(int mode) {
        chooser().setFileSelectionMode(mode);
    }

    @Override
    public void setMultiSelectionEnabled(boolean b) {
        chooser().setMultiSelectionEnabled(b);
    }

    @Override
    public void setFileFilter(FileFilter filter) {
        chooser().setFileFilter(filter);
    }

    @Override
    public void setFileView(FileView fileView) {
        chooser().setFileView(fileView);
    }

    @Override
    public void setCurrentDirectory(File dir) {
        chooser().setCurrentDirectory(dir);
    }

    /**
     * Even a query builds the chooser if none exists yet.
     */
    @Override
    public File getCurrentDirectory() {
        return chooser().getCurrentDirectory();
    }

    @Override
    public void setSelectedFile(File file) {
        chooser().setSelectedFile(file);
    }

    @Override
    public File getSelectedFile() {
        return chooser().getSelectedFile();
    }

    @Override
    public File[] getSelectedFiles() {
        return chooser().getSelectedFiles();
    }

    @Override
    public void addActionListener(ActionListener l) {
        chooser().addActionListener(l);
    }

    /**
     * Returns JFileChooser's APPROVE_OPTION, CANCEL_OPTION or ERROR_OPTION; if this is the first
     * call, the build cost is paid here.
     */
    @Override
    public int showOpenDialog(Component parent) {
        return chooser().showOpenDialog(parent);
    }

    @Override
    public int showSaveDialog(Component parent) {
        return chooser().showSaveDialog(parent);
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) {
        return chooser().showDialog(parent, approveButtonText);
    }
}
