package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button that shows its border and background only while the mouse is over it (or when it is the
 * default button); otherwise only its text and icon.
 */
public class JRolloverButton extends JButton {

    public JRolloverButton() {
        super();
        init();
    }

    public JRolloverButton(Action action) {
        super(action);
        init();
    }

    private void init() {
        setRolloverEnabled(true);
        putClientProperty("JButton.buttonType", "toolBarButton");
    }
}
