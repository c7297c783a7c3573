package se.dradedex.component;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * A chooser of one or more files, as handed out by {@link ChooserFactory}. The members match those
 * of {@link javax.swing.JFileChooser}, so a Swing chooser can implement it as it is; the return
 * values of the show methods are JFileChooser's APPROVE_OPTION, CANCEL_OPTION and ERROR_OPTION.
 */
public interface FileChooser extends PathChooser {

    void setDialogTitle(String title);

    void setDialogType(int dialogType);

    void setFileSelectionMode(int mode);

    void setMultiSelectionEnabled(boolean b);

    void setFileFilter(FileFilter filter);

    void setFileView(FileView fileView);

    void setCurrentDirectory(File dir);

    File getCurrentDirectory();

    void setSelectedFile(File file);

    File getSelectedFile();

    File[] getSelectedFiles();

    /**
     * Listeners get JFileChooser.APPROVE_SELECTION or CANCEL_SELECTION as action command when the
     * dialog closes.
     */
    void addActionListener(ActionListener l);

    int showOpenDialog(Component parent);

    int showSaveDialog(Component parent);

    int showDialog(Component parent, String approveButtonText);
}
