package net.milenix.component;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Option dialogs that return the chosen option itself.
 */
public class Dialogs {

    private Dialogs() {
    }

    /**
     * Shows message with a button for each option and returns the option chosen, or null if the
     * dialog was closed without a choice.
     *
     * @param messageType a JOptionPane message type, e.g. JOptionPane.INFORMATION_MESSAGE
     */
    public static Object showOptionDialog(Component parent, Object message, String title, int messageType,
            Object[] options, Object initialValue) {
        JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION, null, options,
                initialValue);
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setVisible(true);
        dialog.dispose();
        Object value = pane.getValue();
        return value == JOptionPane.UNINITIALIZED_VALUE ? null : value;
    }
}
