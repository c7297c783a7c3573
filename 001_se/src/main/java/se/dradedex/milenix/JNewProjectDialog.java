package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import net.milenix.projectgroups.ProjectGroups;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;

/**
 * Asks for the name of a new album project. On OK the project folder is made in the current
 * project group's folder, the project is set up there and saved, and the files given (e.g.
 * dropped on the window) are added to it.
 */
public class JNewProjectDialog extends JSmartDialog {

    private final MileNixFrame frame;
    private final JTextField albumName = new JTextField(Msg.get("ui.newAlbumName"), 28);
    private List<File> files;
    private int dropAction;
    private boolean cancelled = true;

    public JNewProjectDialog(MileNixFrame frame) {
        super(frame, true);
        this.frame = frame;
        setTitle(Msg.get("ui.newProjectMenu"));
        ControlPanel panel = new ControlPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
        panel.add(new JLabel(Msg.get("ui.albumName")));
        panel.add("tab hfill", albumName);
        panel.add("br tab", new JLabel(ProjectGroups.getInstance().getCurrentGroup().getLocation().getPath()));

        registerActions(new LambdaAction<>(Msg.get("ok"), this::create), new LambdaAction<>(Msg.get("cancel"), this::dispose));
        getContentPane().add(panel, BorderLayout.CENTER);
        albumName.selectAll();
        pack();
    }

    public void setAlbumName(String name) {
        if (name != null) {
            albumName.setText(name);
            albumName.selectAll();
        }
    }

    /**
     * Files to add to the new project, with the drag and drop action (copy, move or link) to add
     * them by.
     */
    public void setFiles(List files, int dropAction) {
        this.files = files;
        this.dropAction = dropAction;
    }

    /**
     * True unless the project was created.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    private void create() {
        String name = albumName.getText().trim();
        if (name.isEmpty()) {
            albumName.requestFocusInWindow();
            return;
        }
        File location = ProjectGroups.getInstance().getCurrentGroup().getLocation();
        File projectDir = IO.ensureUnique(location, name);
        if (!projectDir.mkdirs()) {
            JOptionPane.showMessageDialog(this, Msg.get("ui.cantCreateDirectory", projectDir),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        cancelled = false;
        dispose();
        frame.initProject(projectDir);
        frame.saveProject(new File(projectDir, AlbumProject.PROJECT_FILE_NAME));
        if (files != null && !files.isEmpty()) {
            frame.albumExplorer.explorer.handleFileAdd(files, dropAction, true);
        }
    }
}
