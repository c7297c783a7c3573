package se.dradedex.component;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A row of buttons that work like tabs: the toggle buttons added to it form a group of which one
 * is selected (shown as the current tab); plain buttons can sit among them. Make the buttons with
 * {@link #createToggleButton(Action)} and {@link #createButton(Action)}, then add them.
 */
public class JTabButtonBar extends JPanel {

    private final ButtonGroup group = new ButtonGroup();

    public JTabButtonBar() {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    }

    public JToggleButton createToggleButton(Action action) {
        JToggleButton button = new JToggleButton(action);
        button.putClientProperty("JButton.buttonType", "tab");
        return style(button);
    }

    public JButton createButton(Action action) {
        JButton button = new JButton(action);
        button.putClientProperty("JButton.buttonType", "toolBarButton");
        return style(button);
    }

    private <T extends AbstractButton> T style(T button) {
        button.setFocusable(false);
        return button;
    }

    /**
     * Whether the component is one of this bar's buttons.
     */
    public boolean contains(Component comp) {
        return comp != null && comp.getParent() == this;
    }

    /**
     * Toggle buttons join the group when added and leave it when removed, so a removed button can
     * be deselected.
     */
    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        if (comp instanceof JToggleButton b) {
            group.add(b);
        }
    }

    @Override
    public void remove(int index) {
        if (getComponent(index) instanceof JToggleButton b) {
            group.remove(b);
        }
        super.remove(index);
    }
}
