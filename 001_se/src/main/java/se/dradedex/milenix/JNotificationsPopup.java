/*
 * Shows the manager's older notifications in a scrolling vertical list inside a popup menu. The
 * constructor builds the scroller once and fills it. updateNotifications rebuilds the list from
 * the manager each time it is called, switching each notification component into its popup form
 * before adding it. The popup's height then follows the list, up to a cap.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import se.dradedex.component.JNotification;

/**
 * Popup of the toolbar's notification button, listing the older notifications, newest first.
 * A notification closed here is dropped from the list.
 */
public class JNotificationsPopup extends JPopupMenu {

    /**
     * Fixed popup width in pixels, which is also the widest a notification may grow.
     */
    private static final int WIDTH = 420;
    /**
     * Height cap; a taller list scrolls inside the popup instead.
     */
    private static final int MAX_HEIGHT = 500;
    private final NotificationManager manager;
    private final JPanel list = new JPanel();

    public JNotificationsPopup(NotificationManager manager) {
        this.manager = manager;
        setLayout(new BorderLayout());
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JScrollPane scroller = new JScrollPane(list);
        scroller.setBorder(null);
        scroller.getVerticalScrollBar().setUnitIncrement(16);
        add(scroller);
        updateNotifications();
    }

    /**
     * Fills the popup with the current older notifications of the manager.
     */
    public void updateNotifications() {
        // Starts from an empty list, so repeated calls don't pile up components.
        list.removeAll();
        for (JNotification n : manager.getOldNotifications()) {
            n.setInPopup(true);
            n.setShownInPopup(true);
            n.jumpDown();
            n.setVisible(true);
            // Caps only the width, so BoxLayout can't stretch a notification wider than the popup.
            n.setMaximumSize(new Dimension(WIDTH, Integer.MAX_VALUE));
            list.add(n);
            list.add(Box.createVerticalStrut(4));
        }
        // Each notification adds two components, so this holds only when the manager gave none.
        if (list.getComponentCount() == 0) {
            JLabel none = new JLabel(Msg.get("ui.noNotifications"));
            none.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            list.add(none);
        }
        Dimension pref = list.getPreferredSize();
        // For example, a list 300 high gives a popup 312 high, while one 700 high gives 500 and
        // scrolls.
        setPopupSize(new Dimension(WIDTH, Math.min(MAX_HEIGHT, pref.height + 12)));
        // A popup already on screen must be laid out again to show the new contents.
        if (isVisible()) {
            revalidate();
            repaint();
        }
    }
}
