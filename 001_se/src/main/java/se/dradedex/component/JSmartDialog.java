package se.dradedex.component;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * A dialog that closes on the Escape key, as if its close button was pressed (so the default close
 * operation and the window listeners apply).
 */
public class JSmartDialog extends JDialog {

    public JSmartDialog(Frame owner) {
        super(owner);
    }

    public JSmartDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public JSmartDialog(Frame owner, String title) {
        super(owner, title);
    }

    @Override
    protected JRootPane createRootPane() {
        JRootPane rootPane = super.createRootPane();
        rootPane.registerKeyboardAction(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
