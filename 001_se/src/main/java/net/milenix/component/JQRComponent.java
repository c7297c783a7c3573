package net.milenix.component;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows a text (a link) to be taken over to another device.
 * <p>
 * The QR code itself needs an encoder, which is not among the dependencies yet; until one is, the
 * link is shown as selectable text that can be copied.
 */
public class JQRComponent extends JPanel {

    public JQRComponent(String text) {
        super(new BorderLayout());
        JTextField field = new JTextField(text);
        field.setEditable(false);
        field.setColumns(Math.min(Math.max(text.length(), 20), 60));
        add(field, BorderLayout.CENTER);
    }
}
