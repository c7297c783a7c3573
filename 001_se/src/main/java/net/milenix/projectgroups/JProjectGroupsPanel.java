package net.milenix.projectgroups;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixManager;
import se.dradedex.milenix.Msg;

/**
 * The head of the project list: the current project group and the order of its projects, most
 * recently used first ("recent") or by name ("name"). The current project stays first in either
 * order. The order chosen is kept in the preferences.
 */
public class JProjectGroupsPanel extends JPanel {

    private static final String[] ORDERINGS = {"recent", "name"};

    private final MileNixManager manager;
    private final JComboBox<String> ordering = new JComboBox<>(ORDERINGS);
    private boolean sorting;

    public JProjectGroupsPanel(MileNixExplorer explorer) {
        super(new BorderLayout(4, 0));
        this.manager = explorer.albumManager;
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 2));
        ProjectGroups.ProjectGroup group = ProjectGroups.getInstance().getCurrentGroup();
        JLabel groupLabel = new JLabel(group.toString());
        groupLabel.setToolTipText(group.getLocation().getPath());
        ordering.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, Msg.get("ui.projectOrdering." + value), index, selected, focus);
            }
        });
        ordering.setToolTipText(Msg.get("ui.projectOrdering"));
        ordering.addActionListener(e -> {
            Config.getConfig().setProjectOrdering((String) ordering.getSelectedItem());
            applyOrdering(true);
        });
        add(groupLabel, BorderLayout.CENTER);
        add(ordering, BorderLayout.EAST);
        // The manager lists the projects anew when the project changes; the order is kept then
        manager.getModel().addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                applyOrdering(false);
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
            }
        });
    }

    /**
     * Orders the projects as the ordering says: "recent" or "name".
     */
    public void setProjectOrdering(String projectOrdering) {
        ordering.setSelectedItem("name".equals(projectOrdering) ? "name" : "recent");
    }

    private void applyOrdering(boolean changed) {
        if (sorting) {
            return;
        }
        sorting = true;
        try {
            if ("name".equals(ordering.getSelectedItem())) {
                DefaultListModel<AlbumProject> model = (DefaultListModel<AlbumProject>) manager.getModel();
                List<AlbumProject> rest = new ArrayList<>();
                for (int i = 1; i < model.size(); i++) {
                    rest.add(model.get(i));
                }
                rest.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                for (int i = 0; i < rest.size(); i++) {
                    model.set(i + 1, rest.get(i));
                }
            } else if (changed && manager.getCurrentProject() != null) {
                // The manager lists the projects in the order they were used
                manager.setCurrentProject(manager.getCurrentProject());
            }
        } finally {
            sorting = false;
        }
    }
}
