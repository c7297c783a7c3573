/*
 * Registers a group edit with the undo handler on construction, then on close ends it and has the
 * handler update, so a try-with-resources block brackets one group.
 */
package net.milenix.undo;

import se.dradedex.milenix.Msg;

public class EditGroup implements AutoCloseable {

    private final UndoableGroupEdit edit;

    public EditGroup(UndoableGroupEdit edit) {
        this.edit = edit;
        UndoHandler.getInstance().undoableEditHappened(this, edit);
    }

    public EditGroup(String name) {
        edit = new UndoableGroupEdit(name) {
            @Override
            public String getPresentationName() {
                // Two or more contained edits append a localized count in parentheses; a single
                // edit keeps the plain name.
                if (edits.size() > 1) {
                    return super.getPresentationName() + " (" + Msg.get("edit.NItems", edits.size()) + ")";
                }
                return super.getPresentationName();
            }
        };
        UndoHandler.getInstance().undoableEditHappened(this, edit);
    }

    @Override
    public void close() {
        edit.end();
        UndoHandler.getInstance().update();
    }
}
