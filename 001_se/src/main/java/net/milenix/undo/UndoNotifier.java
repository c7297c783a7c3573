package net.milenix.undo;

import javax.swing.undo.UndoableEdit;

/**
 * Receives the undoable edits made to the album objects. The album object factory hands each edit
 * to its notifier; in the program that is the {@link UndoHandler}, elsewhere a notifier that drops
 * them.
 */
public interface UndoNotifier {

    /**
     * An edit was made by source and can be undone.
     */
    void undoableEditHappened(Object source, UndoableEdit edit);
}
