package net.milenix.undo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An edit that is presented under a given name and whose undo and redo are written as doUndo()
 * and doRedo(), which may throw. A failure is passed on as CannotUndoException or
 * CannotRedoException with the failure as cause.
 */
public abstract class UndoableNamedEdit extends AbstractUndoableEdit {

    private final String name;

    public UndoableNamedEdit(String name) {
        this.name = name;
    }

    public abstract void doUndo() throws Exception;

    public abstract void doRedo() throws Exception;

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        try {
            doUndo();
        } catch (Exception ex) {
            throw (CannotUndoException) new CannotUndoException().initCause(ex);
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        try {
            doRedo();
        } catch (Exception ex) {
            throw (CannotRedoException) new CannotRedoException().initCause(ex);
        }
    }

    @Override
    public String getPresentationName() {
        return name;
    }
}
