package se.dradedex.milenix;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ProgressMonitor;

import se.dradedex.util.IO;

/**
 * Copies files and folders into an album folder, showing the progress over the given window.
 * Cancelling throws OperationAbortedException.
 */
public class FileCopier {

    private final Component parent;
    private boolean allowDuplicates;
    private ProgressMonitor monitor;

    public FileCopier(Component parent) {
        this.parent = parent;
    }

    /**
     * With duplicates allowed, a file whose name is taken gets a unique name; otherwise it
     * replaces the existing one.
     */
    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    /**
     * Copies the files into the folder's directory and returns the copies.
     */
    public List<File> copyFiles(List<File> files, AlbumObject target) throws IOException {
        monitor = new ProgressMonitor(parent, Msg.get("ui.copy"), null, 0, files.size());
        List<File> copies = new ArrayList<>();
        try {
            for (File f : files) {
                File dest = new File(target.getFile(), f.getName());
                if (allowDuplicates && dest.exists()) {
                    dest = IO.ensureUnique(target.getFile(), f.getName());
                }
                copy(f, dest);
                copies.add(dest);
                monitor.setProgress(copies.size());
            }
        } finally {
            monitor.close();
        }
        return copies;
    }

    private void copy(File src, File dest) throws IOException {
        if (monitor.isCanceled()) {
            throw new OperationAbortedException();
        }
        monitor.setNote(src.getName());
        if (src.isDirectory()) {
            dest.mkdirs();
            File[] children = src.listFiles();
            for (File child : children != null ? children : new File[0]) {
                copy(child, new File(dest, child.getName()));
            }
        } else {
            IO.copyFile(src, dest);
        }
    }
}
