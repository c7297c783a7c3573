package net.milenix.undo;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * The program's undo manager. Edits reported through undoableEditHappened become undo steps; an
 * edit reported while a group edit is in progress joins that group. The undo and redo actions
 * follow the state: they are enabled only when there is something to undo or redo and carry the
 * name of that step.
 */
public class UndoHandler extends UndoManager implements UndoNotifier {

    private static final UndoNotifier dummyNotifier = (source, edit) -> {
    };

    private static class Holder {
        static final UndoHandler instance = new UndoHandler();
    }

    private final Action undoAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                undo();
            } catch (CannotUndoException ex) {
                showError(ex);
            }
            update();
        }
    };

    private final Action redoAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                redo();
            } catch (CannotRedoException ex) {
                showError(ex);
            }
            update();
        }
    };

    private UndoHandler() {
        undoAction.putValue(Action.SMALL_ICON, Icons.get("undo", 16));
        redoAction.putValue(Action.SMALL_ICON, Icons.get("redo", 16));
        if (!GraphicsEnvironment.isHeadless()) {
            int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
            undoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuKey));
            redoAction.putValue(Action.ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuKey | InputEvent.SHIFT_DOWN_MASK));
        }
        update();
    }

    public static UndoHandler getInstance() {
        return Holder.instance;
    }

    /**
     * A notifier that drops every edit, for album objects made outside the program's window.
     */
    public static UndoNotifier getDummyNotifier() {
        return dummyNotifier;
    }

    @Override
    public void undoableEditHappened(Object source, UndoableEdit edit) {
        addEdit(edit);
        update();
    }

    @Override
    public synchronized void discardAllEdits() {
        super.discardAllEdits();
        update();
    }

    /**
     * Brings the undo and redo actions up to date, on the event dispatch thread.
     */
    public void update() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::update);
            return;
        }
        boolean undo, redo;
        String undoName, redoName;
        synchronized (this) {
            undo = canUndo();
            redo = canRedo();
            undoName = undo ? editToBeUndone().getPresentationName() : "";
            redoName = redo ? editToBeRedone().getPresentationName() : "";
        }
        undoAction.setEnabled(undo);
        redoAction.setEnabled(redo);
        undoAction.putValue(Action.NAME, (Msg.get("edit.undo") + " " + undoName).trim());
        redoAction.putValue(Action.NAME, (Msg.get("edit.redo") + " " + redoName).trim());
        undoAction.putValue(Action.SHORT_DESCRIPTION, undoAction.getValue(Action.NAME));
        redoAction.putValue(Action.SHORT_DESCRIPTION, redoAction.getValue(Action.NAME));
    }

    public Action getUndoAction() {
        return undoAction;
    }

    public Action getRedoAction() {
        return redoAction;
    }

    private static void showError(Exception ex) {
        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
        cause.printStackTrace(System.err);
        JOptionPane.showMessageDialog(null, String.valueOf(cause.getMessage()), Msg.get("edit.undo"),
                JOptionPane.ERROR_MESSAGE);
    }
}
