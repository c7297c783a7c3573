package se.dradedex.component;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * A tool bar without border, grip or background. Buttons form groups: the members of a group sit
 * side by side, and a gap parts one group from the next. A member added "joined" continues the
 * group of the one before it.
 */
public class JCleanToolBar extends JToolBar {

    private static final int GROUP_GAP = 8;

    public JCleanToolBar() {
        setFloatable(false);
        setRollover(true);
        setOpaque(false);
        setBorderPainted(false);
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    }

    @Override
    public JButton add(Action a) {
        return add(a, false);
    }

    public JButton add(Action a, boolean joined) {
        JButton b = createActionComponent(a);
        b.setAction(a);
        b.setFocusable(false);
        add(b, joined);
        return b;
    }

    public void add(Component c, boolean joined) {
        if (!joined && getComponentCount() > 0) {
            add(Box.createHorizontalStrut(GROUP_GAP));
        }
        add(c);
    }

    /**
     * Adds buttons for the actions as one group.
     */
    public void addGroup(Action... actions) {
        for (int i = 0; i < actions.length; i++) {
            add(actions[i], i > 0);
        }
    }

    /**
     * Starts a group with the component.
     */
    public void addFirst(Component c) {
        add(c, false);
    }

    /**
     * Ends the current group with the component.
     */
    public void addLast(Component c) {
        add(c, true);
    }
}
