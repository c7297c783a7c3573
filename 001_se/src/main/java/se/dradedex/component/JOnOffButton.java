package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A small toggle button that switches something (a bar, a panel) on and off: plain until the mouse
 * is over it, and shown pressed while on. Not focusable.
 */
public class JOnOffButton extends JToggleButton {

    public JOnOffButton(Action action) {
        super(action);
        setFocusable(false);
        putClientProperty("JButton.buttonType", "toolBarButton");
        // With an icon, the name is the tool tip rather than a label.
        setHideActionText(getIcon() != null);
    }
}
