package se.dradedex.component;

import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeModel;

/**
 * A tree whose root always stays expanded, whether or not the root is shown: neither a click nor
 * a call can collapse it. The other nodes collapse as usual.
 */
public class NonCollapsableJTree extends JTree {

    public NonCollapsableJTree(TreeModel model) {
        super(model);
    }

    @Override
    protected void setExpandedState(TreePath path, boolean state) {
        if (!state && path != null && path.getPathCount() == 1) {
            return;
        }
        super.setExpandedState(path, state);
    }
}
