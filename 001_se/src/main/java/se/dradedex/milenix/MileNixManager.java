package se.dradedex.milenix;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTree;

/**
 * The list of projects beside the folder tree: the current project first, then the recently
 * used ones. Clicking a project opens it.
 */
public class MileNixManager extends JList<AlbumProject> {

    private static final long serialVersionUID = 1L;

    private final MileNixContext context;
    private final DefaultListModel<AlbumProject> projects = new DefaultListModel<>();
    private AlbumProject currentProject;

    /**
     * Shows facts of the current project.
     */
    public final Action infoAction = new AbstractAction(Msg.get("ui.albumInfo") + "...") {
        @Override
        public void actionPerformed(ActionEvent e) {
            showInfo();
        }
    };

    /**
     * @param tree the explorer's folder tree, which shows the current project's folders
     */
    public MileNixManager(MileNixContext context, JTree tree) {
        this.context = context;
        setModel(projects);
        setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                AlbumProject ap = (AlbumProject) value;
                label.setText(ap.getName());
                label.setToolTipText(ap.getLongName());
                ap.forIcon((icon, now) -> {
                    if (now) {
                        label.setIcon(icon);
                    } else {
                        repaint();
                    }
                });
                return label;
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                AlbumProject ap = getSelectedValue();
                if (ap != null && !ap.equals(currentProject) && context.getFrame() != null) {
                    context.getFrame().loadProject(ap.getProjectFile());
                }
            }
        });
    }

    /**
     * The component that stands for the current album's root folder, as a drop target.
     */
    public JComponent getAlbumRootComponent() {
        return this;
    }

    public AlbumProject getCurrentProject() {
        return currentProject;
    }

    /**
     * Makes the project the current one (also the engine's) and the most recent one, and refreshes
     * the list.
     */
    public void setCurrentProject(AlbumProject project) {
        currentProject = project;
        if (context.getEngine() != null) {
            context.getEngine().setCurrentProject(project);
        }
        File file = project.getProjectFile();
        // The default project holds the settings of new projects and is no album
        boolean album = file != null && !file.equals(AlbumProject.defaultProjectFile);
        if (album && file.exists()) {
            RecentProjectFiles.getInstance().addFile(file);
        }
        projects.clear();
        if (album) {
            projects.addElement(project);
        }
        for (File f : RecentProjectFiles.getInstance().getFiles()) {
            if (!f.equals(file)) {
                try {
                    projects.addElement(new AlbumProject(f));
                } catch (IOException | RuntimeException ex) {
                    // Not a project any more
                }
            }
        }
        setSelectedIndex(album ? 0 : -1);
    }

    /**
     * The projects of the list.
     */
    public List<AlbumProject> getProjects() {
        List<AlbumProject> list = new ArrayList<>();
        for (int i = 0; i < projects.size(); i++) {
            list.add(projects.get(i));
        }
        return list;
    }

    private void showInfo() {
        AlbumProject ap = currentProject;
        AlbumBean engine = context.getEngine();
        if (ap == null || engine == null) {
            return;
        }
        AlbumObject root = ap.getRootFolder();
        Object lastMade = root != null ? root.getProperties().get("lastMadeDate") : null;
        Object albumURL = root != null ? root.getProperties().get("albumURL") : null;
        JOptionPane.showMessageDialog(context.getFrame(), Msg.get("ui.albumInfoText", ap.getName(), ap.getProjectFile(),
                engine.getDirectory(), engine.getOutputDir(),
                lastMade instanceof Long ? DateFormat.getDateTimeInstance().format(new Date((Long) lastMade)) : "-",
                albumURL != null ? albumURL : "-"), Msg.get("ui.albumInfo"), JOptionPane.INFORMATION_MESSAGE);
    }
}
