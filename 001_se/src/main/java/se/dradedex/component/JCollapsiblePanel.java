/*
 * A title label sits at the top and one content panel in the centre. Clicking the title flips the
 * expanded state. That shows or hides the content panel, swaps the tree expand or collapse icon on
 * the label, redoes the layout and fires the property change. The panel starts collapsed.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A panel with a title bar that folds its content panel in and out when clicked. Content is added
 * to {@link #getContentPanel()}. The expanded state is the bound property "expanded".
 */
public class JCollapsiblePanel extends JPanel {

    private final JLabel titleLabel = new JLabel();
    private JPanel contentPanel;
    /**
     * Starts false, so the content panel stays hidden until the first click or a call to
     * setExpanded(true).
     */
    private boolean expanded = false;

    public JCollapsiblePanel() {
        this(new BorderLayout());
    }

    /**
     * @param contentLayout The layout of the content panel
     */
    public JCollapsiblePanel(LayoutManager contentLayout) {
        super(new BorderLayout());
        titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        titleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setExpanded(!expanded);
            }
        });
        add(titleLabel, BorderLayout.NORTH);
        // This must come before any setExpanded call, because setExpanded uses contentPanel
        // without a null check.
        setContentPanel(new JPanel(contentLayout));
        updateIcon();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public JPanel getContentPanel() {
        return contentPanel;
    }

    public void setContentPanel(JPanel panel) {
        if (contentPanel != null) {
            // The old panel is removed so that only one content panel ever sits in the centre.
            remove(contentPanel);
        }
        contentPanel = panel;
        // A replacement panel takes the current state, so swapping panels leaves a collapsed panel
        // collapsed.
        panel.setVisible(expanded);
        add(panel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        boolean old = this.expanded;
        this.expanded = expanded;
        contentPanel.setVisible(expanded);
        updateIcon();
        revalidate();
        repaint();
        // No event is sent when old and new are equal, yet the layout is still redone.
        firePropertyChange("expanded", old, expanded);
    }

    private void updateIcon() {
        // The icons come from the look and feel's tree keys; when a key has no icon, getIcon
        // returns null and the label shows only its text.
        titleLabel.setIcon(UIManager.getIcon(expanded ? "Tree.expandedIcon" : "Tree.collapsedIcon"));
    }
}
