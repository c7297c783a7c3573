package se.dradedex.component;

import javax.swing.JTextArea;

/**
 * A text area with undo and redo (menu shortcut Z, shift Z or Y), and spell checking on demand
 * ({@link #spelling()}).
 */
public class JSmartTextArea extends JTextArea {

    public JSmartTextArea(String text) {
        super(text);
        JSmartTextField.addUndo(this);
    }

    public JSmartTextArea(int rows, int columns) {
        super(rows, columns);
        JSmartTextField.addUndo(this);
    }

    /**
     * Turns on spell checking of this area while the "checkSpelling" setting is on.
     * @return this area
     */
    public JSmartTextArea spelling() {
        JSmartTextField.addSpelling(this);
        return this;
    }
}
