/*
 * Lists the recent projects as a wrapping grid of icon cells in a scroll pane, with an Open button
 * beneath. The model is filled once, from AlbumProject.getRecentProjects, when the panel is made.
 * Open and a double click both go through open, which disposes the dialog the panel sits in and
 * then has the frame load the selected project's file. The panel therefore expects to be shown
 * through showDialog.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The project gallery: the recently used projects with their album icons. Double clicking a
 * project (or choosing Open) loads it.
 */
public class JProjectsPanel extends JPanel {

    private final MileNixFrame frame;
    private final DefaultListModel<AlbumProject> model = new DefaultListModel<>();
    private final JList<AlbumProject> list = new JList<>(model);

    public JProjectsPanel(MileNixFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        AlbumProject.getRecentProjects().forEach(model::addElement);
        // With HORIZONTAL_WRAP and a visible row count of -1, the cells flow left to right and
        // wrap at the width of the viewport.
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setVisibleRowCount(-1);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Fixed 150 by 110 cells keep the grid even, and the list doesn't have to measure each
        // rendered cell.
        list.setFixedCellWidth(150);
        list.setFixedCellHeight(110);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, selected, focus);
                AlbumProject project = (AlbumProject) value;
                label.setText(project.getName());
                label.setToolTipText(project.getProjectFile().getPath());
                label.setHorizontalTextPosition(JLabel.CENTER);
                label.setVerticalTextPosition(JLabel.BOTTOM);
                label.setHorizontalAlignment(JLabel.CENTER);
                // The album's own icon is loaded in the background; the list is repainted then
                project.forIcon((icon, done) -> {
                    label.setIcon(icon);
                    // A call with done false repaints the whole list, which asks the renderer for
                    // the cells again.
                    if (!done) {
                        list.repaint();
                    }
                });
                return label;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click with a selection opens; the first click of the pair makes
                // the selection.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    open();
                }
            }
        });
        JScrollPane scroller = new JScrollPane(list);
        scroller.setPreferredSize(new Dimension(660, 420));
        add(scroller, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        JButton openButton = new JButton(Msg.get("ui.openProjectMenu"));
        openButton.addActionListener(e -> open());
        buttons.add(openButton);
        add(buttons, BorderLayout.SOUTH);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }

    private void open() {
        AlbumProject project = list.getSelectedValue();
        if (project != null) {
            // The cast needs the panel's top-level window to be a JDialog, as showDialog arranges;
            // anywhere else it throws ClassCastException.
            JDialog dialog = (JDialog) getTopLevelAncestor();
            // The gallery is disposed first, so it is gone before the frame loads the project.
            dialog.dispose();
            frame.loadProject(project.getProjectFile());
        }
    }

    /**
     * Shows the project gallery in a dialog over the frame.
     */
    public static void showDialog(MileNixFrame frame) {
        JDialog dialog = new se.dradedex.component.JSmartDialog(frame, Msg.get("ui.projectGallery"));
        // Modal, so setVisible below blocks until the gallery is closed.
        dialog.setModal(true);
        dialog.getContentPane().add(new JProjectsPanel(frame));
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }
}
