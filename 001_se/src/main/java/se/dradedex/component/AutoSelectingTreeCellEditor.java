package se.dradedex.component;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A tree cell editor that selects the whole name when editing starts, so typing replaces it. The
 * root node is only editable when {@link #rootEditable} is set.
 */
public class AutoSelectingTreeCellEditor extends DefaultTreeCellEditor {

    public boolean rootEditable = false;

    public AutoSelectingTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
        super(tree, renderer);
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        if (!rootEditable) {
            TreePath path = event instanceof MouseEvent
                    ? tree.getPathForLocation(((MouseEvent) event).getX(), ((MouseEvent) event).getY())
                    : tree.getSelectionPath();
            if (path != null && path.getPathCount() == 1) {
                return false;
            }
        }
        return super.isCellEditable(event);
    }

    @Override
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
            boolean leaf, int row) {
        Component c = super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
        if (editingComponent instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) editingComponent;
            // After the editor is in place and has its text
            SwingUtilities.invokeLater(() -> {
                text.requestFocusInWindow();
                text.selectAll();
            });
        }
        return c;
    }
}
