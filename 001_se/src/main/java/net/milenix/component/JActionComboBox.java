/*
 * Shows each action by its name and runs the one picked: the renderer swaps the action for its
 * name, and the listener performs the selected action only when enabled.
 */
package net.milenix.component;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box of actions, shown by their names. Choosing an item performs its action.
 */
public class JActionComboBox extends JComboBox<Action> {

    public JActionComboBox(Action... actions) {
        super(actions);
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Values that are not actions, such as null in an empty box, are drawn as they
                // are.
                Object name = value instanceof Action ? ((Action) value).getValue(Action.NAME) : value;
                return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
            }
        });
        addActionListener(e -> {
            Action a = (Action) getSelectedItem();
            // Null means an empty box; a disabled action is skipped silently.
            if (a != null && a.isEnabled()) {
                a.actionPerformed(e);
            }
        });
    }
}
