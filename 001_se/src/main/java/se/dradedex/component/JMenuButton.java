package se.dradedex.component;

import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that opens a popup menu below itself. Subclasses may fill the menu anew each time in
 * {@link #onShowMenu()}. Made with an action, the button takes the action's name, icon, tooltip
 * and enabled state, but a click only opens the menu.
 */
public class JMenuButton extends JButton {

    protected final JPopupMenu menu = new JPopupMenu();

    public JMenuButton() {
        addActionListener(e -> showMenu());
    }

    public JMenuButton(Action a) {
        setAction(a);
        // The action only lends its looks; a click opens the menu instead. removeActionListener
        // would drop the action itself, so the listener leaves the list directly.
        listenerList.remove(ActionListener.class, a);
        addActionListener(e -> showMenu());
    }

    /**
     * Called right before the menu shows.
     */
    protected void onShowMenu() {
    }

    public void addActions(Action... actions) {
        for (Action a : actions) {
            menu.add(a);
        }
    }

    public void showMenu() {
        onShowMenu();
        menu.show(this, 0, getHeight());
    }
}
