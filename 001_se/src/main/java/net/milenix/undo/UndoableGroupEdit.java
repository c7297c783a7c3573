package net.milenix.undo;

import javax.swing.undo.CompoundEdit;

/**
 * Several edits undone and redone as one named step. While the group is in progress (until end()
 * is called) the undo handler adds every new edit to it; a group that holds no significant edit
 * is skipped by undo and redo.
 */
public class UndoableGroupEdit extends CompoundEdit {

    private final String name;

    public UndoableGroupEdit(String name) {
        this.name = name;
    }

    @Override
    public String getPresentationName() {
        return name;
    }
}
