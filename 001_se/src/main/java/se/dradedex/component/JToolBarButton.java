package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.ToolTipManager;

/**
 * A button for tool bars: no border or background until the mouse is over it, not focusable, and
 * optionally without text, in which case the action's name is the tool tip (unless the action has
 * a tool tip of its own).
 */
public class JToolBarButton extends JButton {

    public JToolBarButton(Action action) {
        this(action, true);
    }

    public JToolBarButton(Action action, boolean showText) {
        super(action);
        setHideActionText(!showText);
        setFocusable(false);
        putClientProperty("JButton.buttonType", "toolBarButton");
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    @Override
    public String getToolTipText() {
        String tip = super.getToolTipText();
        if (tip == null && getHideActionText() && getAction() != null) {
            Object name = getAction().getValue(Action.NAME);
            return name != null ? name.toString() : null;
        }
        return tip;
    }
}
