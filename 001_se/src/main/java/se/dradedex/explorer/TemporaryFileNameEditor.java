package se.dradedex.explorer;

import java.awt.BorderLayout;

/**
 * A file name label put in place of an object's label for renaming, when the labels show
 * something else. It gives the place back to the label it took it from when the editing ends.
 */
class TemporaryFileNameEditor extends FileNameEditor {

    private MileNixObject.LabelEditor replaced;

    TemporaryFileNameEditor(MileNixObject jao) {
        super(jao);
    }

    /**
     * Takes the place of the object's label.
     */
    void install() {
        replaced = jao.editor;
        jao.remove(replaced);
        jao.editor = this;
        jao.add(this, BorderLayout.CENTER);
        refresh();
        setSelected(jao.isSelected());
        jao.revalidate();
        jao.repaint();
    }

    @Override
    void setEditing(boolean b) {
        super.setEditing(b);
        if (!b && replaced != null && jao.editor == this) {
            jao.remove(this);
            jao.editor = replaced;
            jao.add(replaced, BorderLayout.CENTER);
            replaced.refresh();
            replaced.setSelected(jao.isSelected());
            jao.revalidate();
            jao.repaint();
        }
    }
}
