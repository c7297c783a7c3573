package se.dradedex.component;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import io.github.geniot.jortho.SpellChecker;
import se.dradedex.milenix.Config;

/**
 * A text field with undo and redo (menu shortcut Z, shift Z or Y), and spell checking on demand
 * ({@link #spelling()}).
 */
public class JSmartTextField extends JTextField {

    public JSmartTextField() {
        super();
        addUndo(this);
    }

    public JSmartTextField(int columns) {
        super(columns);
        addUndo(this);
    }

    public JSmartTextField(String text, int columns) {
        super(text, columns);
        addUndo(this);
    }

    /**
     * Turns on spell checking of this field while the "checkSpelling" setting is on.
     * @return this field
     */
    public JSmartTextField spelling() {
        addSpelling(this);
        return this;
    }

    /**
     * Undo and redo of the edits of a text component's document.
     */
    static void addUndo(JTextComponent text) {
        UndoManager undo = new UndoManager();
        text.getDocument().addUndoableEditListener(undo);
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask), "smartUndo");
        text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask | InputEvent.SHIFT_DOWN_MASK), "smartRedo");
        text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, mask), "smartRedo");
        text.getActionMap().put("smartUndo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (undo.canUndo()) {
                    undo.undo();
                }
            }
        });
        text.getActionMap().put("smartRedo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (undo.canRedo()) {
                    undo.redo();
                }
            }
        });
    }

    /**
     * Registers the component with the spell checker when the "checkSpelling" setting is on, and
     * follows later changes of the setting.
     */
    static void addSpelling(JTextComponent text) {
        Config config = Config.getConfig();
        if (config.isCheckSpelling()) {
            SpellChecker.register(text);
        }
        WeakReference<JTextComponent> ref = new WeakReference<>(text);
        config.addPropertyChangeListener("checkSpelling", pce -> {
            JTextComponent t = ref.get();
            if (t == null) {
                return;
            }
            if (Boolean.TRUE.equals(pce.getNewValue())) {
                SpellChecker.register(t);
            } else {
                SpellChecker.unregister(t);
            }
        });
    }
}
