package se.dradedex.milenix;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Thrown when an operation needs a valid license that is missing or not valid.
 */
public class InvalidLicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Tells the user why the operation was refused.
     */
    public void showDialog(Component parent) {
        JOptionPane.showMessageDialog(parent, getMessage(), Msg.get("ui.unlicensed"), JOptionPane.ERROR_MESSAGE);
    }
}
