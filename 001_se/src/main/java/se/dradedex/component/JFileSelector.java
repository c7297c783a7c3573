package se.dradedex.component;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A "..." button beside a text field that holds a path. It opens a file chooser, or a directory
 * chooser with setDirectories(true), at the path typed, and puts the chosen path into the field.
 */
public class JFileSelector extends JButton {

    private final JTextField field;
    private boolean directories = false;

    public JFileSelector(JTextField field) {
        super("...");
        this.field = field;
        addActionListener(e -> choose());
    }

    public void setDirectories(boolean directories) {
        this.directories = directories;
    }

    private void choose() {
        PathChooser chooser = directories
                ? ChooserFactory.createDirectoryChooser(SwingUtilities.getWindowAncestor(this))
                : ChooserFactory.createFileChooser(SwingUtilities.getWindowAncestor(this));
        String path = field.getText().trim();
        if (!path.isEmpty()) {
            File current = new File(path);
            if (current.getParentFile() != null) {
                chooser.setCurrentDirectory(current.getParentFile());
            }
            chooser.setSelectedFile(current);
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            field.setText(chooser.getSelectedFile().getAbsolutePath());
            field.postActionEvent();
        }
    }
}
