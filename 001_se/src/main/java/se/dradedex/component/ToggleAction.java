package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * An action with a selected state ({@link Action#SELECTED_KEY}), shared by the toggle buttons and
 * check box or radio button menu items made from it. When a user toggles such an item, the state
 * is updated before {@link #actionPerformed} runs, so it can read {@link #isSelected()}.
 */
public abstract class ToggleAction extends SmartAction {

    public ToggleAction() {
        super();
        putValue(SELECTED_KEY, Boolean.FALSE);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    /**
     * Changes the state (and that of all items made from this action) without performing it.
     */
    public void setSelected(boolean selected) {
        putValue(SELECTED_KEY, selected);
    }

    public JCheckBoxMenuItem createJCheckBoxMenuItem() {
        return new JCheckBoxMenuItem(this);
    }

    public JRadioButtonMenuItem createJRadioButtonMenuItem() {
        return new JRadioButtonMenuItem(this);
    }
}
