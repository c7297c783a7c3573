/*
 * Connects a JTree to AWT drag and drop as both drag source and drop target, handling nodes
 * dragged inside the tree, album objects and file lists. A drag started on a non-root node records
 * the node in draggedNode until the drag ends, and only a node-flavor drag with that field set can
 * drop a node. dragOver picks the subclass check by flavor, in the order node, album object, file
 * list, and then accepts or rejects. drop repeats that choice, accepts the drop before reading its
 * data, and reports the subclass's result through dropComplete. The selection is saved when a drag
 * enters the tree and restored when it leaves.
 */
package se.dradedex.dnd;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.milenix.AlbumObject;

/**
 * Drag and drop for a tree of DefaultMutableTreeNodes: nodes dragged within the tree, album
 * objects dragged from the explorer and files dragged from elsewhere. A subclass decides what may
 * be dropped where and carries out the drops.
 */
public abstract class AbstractTreeTransferHandler implements DragGestureListener, DropTargetListener {

    /** The flavor of a node dragged within the tree. */
    protected static final DataFlavor nodeFlavor =
            new DataFlavor(DefaultMutableTreeNode.class, "Tree node");

    protected final JTree tree;
    private final boolean autoscroll;
    /**
     * Set only between a drag gesture on this tree and the end of that drag; a node-flavor drag
     * arriving while it is null did not start here and is refused.
     */
    private DefaultMutableTreeNode draggedNode;
    /**
     * The tree's selection when a drag entered it, restored by dragExit.
     */
    private TreePath[] selectionBeforeDrag;

    /**
     * @param tree the tree to drag from and drop on
     * @param actions the DnDConstants actions allowed
     * @param autoscroll whether the tree scrolls along while something is dragged over it
     */
    protected AbstractTreeTransferHandler(JTree tree, int actions, boolean autoscroll) {
        this.tree = tree;
        this.autoscroll = autoscroll;
        // The handler is both the gesture listener that starts drags on the tree and, through the
        // active DropTarget, the listener for drags over it.
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tree, actions, this);
        new DropTarget(tree, actions, this, true);
    }

    public abstract boolean canDropNode(DropTargetContext dtc, DefaultMutableTreeNode draggedNode,
            int action, Point location);

    /** Returns the action to accept album objects dragged to location with, or ACTION_NONE. */
    public abstract int albumObjectsDragged(DropTargetDragEvent dtde, int action, Point location);

    /** Returns the action to accept files dragged to location with, or ACTION_NONE. */
    public abstract int filesDragged(DropTargetDragEvent dtde, int action, Point location);

    public abstract boolean executeDrop(DefaultMutableTreeNode draggedNode,
            DefaultMutableTreeNode newParentNode, DropTargetDropEvent dtde) throws IOException;

    public abstract boolean executeDrop(List<File> droppedFiles, DefaultMutableTreeNode newParentNode,
            DropTargetDropEvent dtde);

    public abstract boolean executeAlbumObjectDrop(DefaultMutableTreeNode newParentNode,
            DropTargetDropEvent dtde) throws IOException;

    /**
     * The action a drop of files is to be done with; by default the user's drop action.
     */
    public int decideDropAction(DropTargetEvent dte) {
        return dte instanceof DropTargetDragEvent ? ((DropTargetDragEvent) dte).getDropAction()
                : ((DropTargetDropEvent) dte).getDropAction();
    }

    /**
     * The node under pt, or null.
     */
    protected DefaultMutableTreeNode resolveTargetNode(Point pt, DropTargetContext dtc) {
        // A null point, a point outside every row, or a row whose object is not a
        // DefaultMutableTreeNode gives null.
        TreePath path = pt != null ? tree.getPathForLocation(pt.x, pt.y) : null;
        return path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode
                ? (DefaultMutableTreeNode) path.getLastPathComponent() : null;
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        TreePath path = tree.getPathForLocation(dge.getDragOrigin().x, dge.getDragOrigin().y);
        if (path == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode)) {
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        // The root cannot be dragged.
        if (node.isRoot()) {
            return;
        }
        draggedNode = node;
        Transferable t = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { nodeFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return nodeFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                // The node object itself is the data, though drops on this tree use the
                // draggedNode field rather than reading it.
                return node;
            }
        };
        dge.startDrag(null, t, new DragSourceAdapter() {
            @Override
            public void dragDropEnd(DragSourceDropEvent dsde) {
                // Cleared whether the drop succeeded, failed or was cancelled.
                draggedNode = null;
            }
        });
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        // Saved before the first dragOver so dragExit can restore the selection as it was before
        // the drag came in.
        selectionBeforeDrag = tree.getSelectionPaths();
        dragOver(dtde);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        Point location = dtde.getLocation();
        int action = dtde.getDropAction();
        int accepted;
        // A node drag is accepted with the user's action only if it began in this tree and
        // canDropNode allows it at the pointer; album objects and files take whatever action the
        // subclass returns.
        if (dtde.isDataFlavorSupported(nodeFlavor)) {
            accepted = draggedNode != null
                    && canDropNode(dtde.getDropTargetContext(), draggedNode, action, location)
                    ? action : DnDConstants.ACTION_NONE;
        } else if (dtde.isDataFlavorSupported(AlbumObject.albumObjectFlavor)) {
            accepted = albumObjectsDragged(dtde, action, location);
        } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            accepted = filesDragged(dtde, action, location);
        } else {
            accepted = DnDConstants.ACTION_NONE;
        }
        if (accepted != DnDConstants.ACTION_NONE) {
            dtde.acceptDrag(accepted);
        } else {
            dtde.rejectDrag();
        }
        // Scrolls so that a 40 by 40 square around the pointer is visible, which moves the tree
        // when the pointer nears the edge of its viewport.
        if (autoscroll && dtde.getDropTargetContext().getComponent() == tree) {
            tree.scrollRectToVisible(new Rectangle(location.x - 20, location.y - 20, 40, 40));
        }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        // A changed drop action may change what can be dropped, so the checks run again.
        dragOver(dtde);
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        tree.setSelectionPaths(selectionBeforeDrag);
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        DefaultMutableTreeNode target = resolveTargetNode(dtde.getLocation(), dtde.getDropTargetContext());
        // A drop that is not on a node is refused whatever it carries.
        if (target == null) {
            dtde.rejectDrop();
            return;
        }
        boolean ok = false;
        try {
            if (dtde.isDataFlavorSupported(nodeFlavor)) {
                if (draggedNode == null || !canDropNode(dtde.getDropTargetContext(), draggedNode,
                        dtde.getDropAction(), dtde.getLocation())) {
                    dtde.rejectDrop();
                    return;
                }
                // The drop is accepted before executeDrop, since a drop's data may only be read
                // after acceptDrop.
                dtde.acceptDrop(dtde.getDropAction());
                ok = executeDrop(draggedNode, target, dtde);
            } else if (dtde.isDataFlavorSupported(AlbumObject.albumObjectFlavor)) {
                dtde.acceptDrop(dtde.getDropAction());
                ok = executeAlbumObjectDrop(target, dtde);
            } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // File drops use decideDropAction, which subclasses may override to pick an action
                // other than the user's.
                dtde.acceptDrop(decideDropAction(dtde));
                @SuppressWarnings("unchecked")
                List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                ok = executeDrop(files, target, dtde);
            } else {
                dtde.rejectDrop();
                return;
            }
        } catch (IOException | UnsupportedFlavorException ex) {
            // A failure to read or carry out the drop is printed, and ok stays false.
            ex.printStackTrace(System.err);
        }
        // ok is the subclass's result, or false after an exception.
        dtde.dropComplete(ok);
    }
}
