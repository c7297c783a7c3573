package se.dradedex.explorer;

/**
 * The empty label an object has until it is first painted, when the label of the current label
 * type replaces it. It shows nothing and can't be edited.
 */
class NullEditor extends MileNixObject.LabelEditor {

    NullEditor(MileNixObject jao) {
        super(jao);
        setOpaque(false);
    }

    @Override
    void refresh() {
    }

    @Override
    void setEditing(boolean b) {
    }

    @Override
    boolean isEditing() {
        return false;
    }

    @Override
    void setSelected(boolean isSelected) {
    }
}
