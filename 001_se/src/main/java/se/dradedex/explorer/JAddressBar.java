/*
 * Rebuilds a row of flat buttons from the album root down to a given folder each time setFolder is
 * called. Every button except the last calls the explorer's selectNode for its own folder.
 */
package se.dradedex.explorer;

import java.awt.FlowLayout;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixColor;

/**
 * Shows the path of the current folder from the album root, one button for each folder; a click
 * on a button goes to that folder.
 */
public class JAddressBar extends JPanel {

    private final MileNixExplorer context;

    public JAddressBar(MileNixExplorer context) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 2));
        this.context = context;
        setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
    }

    public void setFolder(AlbumObject folder) {
        removeAll();
        LinkedList<AlbumObject> path = new LinkedList<>();
        // Follows parent links up to the root, and addFirst reverses the order so the root comes
        // first: for folder C inside B inside root A, path becomes A, B, C.
        for (AlbumObject ao = folder; ao != null; ao = ao.getParent()) {
            path.addFirst(ao);
        }
        for (AlbumObject ao : path) {
            // Compared by identity, so every crumb except the root gets a separator in front of
            // it.
            if (ao != path.getFirst()) {
                JLabel separator = new JLabel(" \u203a ");
                separator.setForeground(MileNixColor.textInactiveText);
                add(separator);
            }
            JButton crumb = new JButton(ao.getName());
            crumb.setBorderPainted(false);
            crumb.setContentAreaFilled(false);
            crumb.setFocusable(false);
            crumb.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            // Only the buttons of ancestor folders can be clicked; the folder already shown is
            // disabled.
            crumb.setEnabled(ao != folder);
            crumb.addActionListener(e -> context.selectNode(ao));
            add(crumb);
        }
        // Needed after removeAll and add so the panel lays out the new buttons and erases the old
        // ones.
        revalidate();
        repaint();
    }
}
