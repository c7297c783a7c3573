package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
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

    /**
     * A dialog shown before it was ever sized is packed and centred on its owner first.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible && getWidth() == 0 && getHeight() == 0) {
            pack();
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }

    @Override
    protected JRootPane createRootPane() {
        JRootPane rootPane = super.createRootPane();
        rootPane.registerKeyboardAction(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

    /**
     * The buttons of the registered actions; put below the content when the dialog is first made
     * displayable, as the content is built after the actions are registered.
     */
    private JPanel buttons;

    @Override
    public void addNotify() {
        if (buttons != null && buttons.getParent() == null) {
            JPanel pane = new JPanel(new BorderLayout());
            pane.add(getContentPane(), BorderLayout.CENTER);
            pane.add(buttons, BorderLayout.SOUTH);
            setContentPane(pane);
        }
        super.addNotify();
    }

    /**
     * Shows the dialog's actions as buttons and binds them to the keyboard: the last one (a cancel
     * or close) to Escape and, when there are more, the first one (the OK) to Enter.
     */
    public void registerActions(Action... actions) {
        buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (Action action : actions) {
            buttons.add(new JButton(action));
        }
        JRootPane root = getRootPane();
        root.registerKeyboardAction(actions[actions.length - 1], KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (actions.length > 1) {
            root.registerKeyboardAction(actions[0], KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
    }
}
