/*
 * Handles drag and drop onto an album folder tree: moving tree nodes between folders, adding
 * dropped files, and taking thumbnails dragged from the explorer view. Each drop point is resolved
 * to a tree node, which is selected in the tree as hover feedback, and the FolderTreeNode behind
 * it supplies the AlbumObject acted on. Drop-action decisions and file adds are delegated to the
 * explorer reached through the context. Moves run inside one named edit group and end with a
 * redraw of the context.
 */
package se.dradedex.explorer;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.milenix.undo.EditGroup;

import se.dradedex.dnd.AbstractTreeTransferHandler;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;

/**
 * A transfer handler to handle move operations with album objects and files.
 * 
 */
public class ExplorerTreeTransferHandler extends AbstractTreeTransferHandler {

    /**
     * Reaches the explorer, which decides drop actions and performs file adds, and is redrawn
     * after a move.
     */
    private MileNixExplorer context;
    private JComponent albumRootComponent;

    public ExplorerTreeTransferHandler(JTree tree, MileNixExplorer context) {
        this(tree, null, context);
    }

    /**
     * Move, link and copy are all offered to the base handler; an album root component, when
     * given, gets its own DropTarget that feeds this handler.
     */
    public ExplorerTreeTransferHandler(JTree tree, JComponent albumRootComponent, MileNixExplorer context) {
        super(tree,
              DnDConstants.ACTION_MOVE | DnDConstants.ACTION_LINK | DnDConstants.ACTION_COPY, 
              true);
        this.context = context;
        if (albumRootComponent != null) {
            this.albumRootComponent = albumRootComponent;
            // Allow hovering over album root component also
            new DropTarget(albumRootComponent, this);
        }
    }

    /**
     * Override parent method to give possibility to drop onto the
     * album root component
     */
    @Override
    protected DefaultMutableTreeNode resolveTargetNode(Point pt,
                                                       DropTargetContext dtc) {
        // See comment in constructor
        if (dtc != null && dtc.getComponent() == albumRootComponent) {
            // Drops on the album root component target the tree's root node, whatever the point.
            return (DefaultMutableTreeNode)tree.getModel().getRoot();
        } else {
            return super.resolveTargetNode(pt, dtc);
        }
    }


    @Override
    public boolean canDropNode(DropTargetContext dtc,
                               DefaultMutableTreeNode draggedNode,
                               int action, Point location) {

        // fail if no target folder is found
        DefaultMutableTreeNode parentNode = resolveTargetNode(location, dtc);

        // No node under the point means the drop is refused.
        if (parentNode == null) {
            return false;
        }

        // fail if destination probable is same as source
        if (draggedNode != null && (draggedNode.isRoot() ||
                                    parentNode == draggedNode.getParent() ||
                                    draggedNode.isNodeDescendant(parentNode)
                                    )) {
            // Rejects dragging the root, dropping into the current parent (a move with no effect)
            // and dropping onto the node itself or one of its descendants, since isNodeDescendant
            // is also true for the node itself and a folder cannot go inside its own subtree.
            return false;
        }

        // Highlights the target as feedback, but only for drops that passed the checks above.
        tree.setSelectionPath(new TreePath(parentNode.getPath()));

        return true;
    }


    /**
     * Handle the dragging of MileNixObjects over the album tree.
     */
    @Override
    public int albumObjectsDragged(DropTargetDragEvent dtde, int action, Point location) {
        DropTargetContext dtc = dtde.getDropTargetContext();
        DefaultMutableTreeNode targetNode = resolveTargetNode(location, dtc);

        // Clearing the selection removes a stale highlight when the pointer is over no target.
        if (targetNode == null) {
            tree.setSelectionPath(null);
            return DnDConstants.ACTION_NONE;
        }

        tree.setSelectionPath(new TreePath(targetNode.getPath()));

        // The proposed action is accepted unchanged; the explorer is not consulted for thumbnail
        // drags at this stage.
        return action; 
    }

    /**
     * Make action statements into a readable string. 
     */
    private static String dndActionsToString(int sa) {
        // Each set bit adds its name and a space, so COPY|MOVE gives "ACTION_COPY ACTION_MOVE "
        // and no bits give an empty string.
        return ((sa & DnDConstants.ACTION_COPY) != 0 ? "ACTION_COPY " : "") +
            ((sa & DnDConstants.ACTION_MOVE) != 0 ? "ACTION_MOVE " : "") +
            ((sa & DnDConstants.ACTION_LINK) != 0 ? "ACTION_LINK " : "");
    }

    /**
     * Handle the dragging of files over the album tree.
     */
    @Override
    public int filesDragged(DropTargetDragEvent dtde, int action, Point location) {
        DropTargetContext dtc = dtde.getDropTargetContext();
        DefaultMutableTreeNode targetNode = resolveTargetNode(location, dtc);

        if (targetNode == null) {
            tree.setSelectionPath(null);
            return DnDConstants.ACTION_NONE;
        }

        tree.setSelectionPath(new TreePath(targetNode.getPath()));

       // Source actions are updated on the explorer before the decision is logged or made, so both
       // reflect this event.
       context.explorer.updateSourceActions(dtde);
        // The trace goes to standard output, and only when the logger is enabled at FINER.
        if (MileNix.logger.isLoggable(Level.FINER)) {
            System.out.println("Dragged: Sourceactions: " + 
                               dndActionsToString(dtde.getSourceActions()));
            System.out.println("Dragged: Dropaction: " + 
                               dndActionsToString(dtde.getDropAction()));
            System.out.println("Dragged: Decision: " + 
                               dndActionsToString(decideDropAction(dtde)));
            System.out.println("");
        }
        
        return context.explorer.decideDropAction(dtde);
    }
    
    @Override
    public int decideDropAction(DropTargetEvent dte) {
        // Delegating keeps the tree and the explorer deciding drop actions by the same rules.
        return context.explorer.decideDropAction(dte);
    }

    /**
     * Move tree internal drops.
     */
    @Override
    public boolean executeDrop(DefaultMutableTreeNode draggedNode,
                               DefaultMutableTreeNode newParentNode,
                               DropTargetDropEvent dtde) throws IOException {
        
        // Both nodes must be FolderTreeNodes holding album objects; otherwise nothing moves and
        // false is returned.
        AlbumObject moved = getAlbumObject(draggedNode);
        AlbumObject target = getAlbumObject(newParentNode);
        if (moved != null && target != null) {
            return move(moved, target);
        }
        return false;
    }
    
    @Override    
    public boolean executeDrop(List<File> droppedFiles, 
                               DefaultMutableTreeNode newParentNode,
                               DropTargetDropEvent dtde) {
        AlbumObject target = getAlbumObject(newParentNode);
        if (target != null) {
            // The explorer's closestObject is reset first, the action is decided with false as the
            // second argument, and the drop counts as done when handleFileAdd returns false.
            context.explorer.closestObject = null;
            int action = context.explorer.decideDropAction(dtde, false);
            return !context.explorer.handleFileAdd(droppedFiles, 
                                                   action, 
                                                   false);
        } else {
            return false;
        }
    }
    
    @Override    
    public boolean executeAlbumObjectDrop(DefaultMutableTreeNode newParentNode,
                                          DropTargetDropEvent dtde) throws IOException {
        List<MileNixObject> draggedObjects =
            context.explorer.getDraggedObjects();

        int action = dtde.getDropAction();        
        
        // Any copy or link bit sends the dragged objects' files through the explorer's file add,
        // negated as for file drops; only an action without those bits reaches the move below.
        if ((action & (DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK)) != 0) {
            // Copy or link: add the dragged objects' files
            return !context.explorer.handleFileAdd(draggedObjects.stream().
                                                   map(jao -> jao.ao.getFile()).
                                                   collect(Collectors.toList()),
                                                   action, 
                                                   true);
        }

        // The album objects are taken out in drag order and moved together to the target folder in
        // one edit group.
        AlbumObject[] moved = new AlbumObject[draggedObjects.size()];

        for (int i = 0; i < draggedObjects.size(); i++) {
            moved[i] = draggedObjects.get(i).ao;
        }

        AlbumObject target = getAlbumObject(newParentNode);

        if (moved != null && target != null) {
            return move(moved, target);
        }

        return false;
    }

    /**
     * Returns null for any node that is not a FolderTreeNode, including a null node.
     */
    private AlbumObject getAlbumObject(DefaultMutableTreeNode node) {
        AlbumObject ao = null;
        if (node instanceof FolderTreeNode) {
            FolderTreeNode ftn = (FolderTreeNode)node;
            ao = ftn.getAlbumObject();
        }
        return ao;
    }

    /**
     * Wraps the single object in an array so one-node and many-object moves share the same
     * edit-group path.
     */
    private boolean move(AlbumObject moved, AlbumObject target) throws IOException {
        return move(new AlbumObject[] { moved }, target);
    }

    private boolean move(AlbumObject[] moved, AlbumObject target) throws IOException {
        // The edit group is closed when the block ends, after all moves or when a moveTo throws;
        // an exception skips the redraw and propagates to the caller.
        try (EditGroup editGroup = new EditGroup(Msg.get("edit.move"))) {
            for (AlbumObject ao : moved) {
                ao.moveTo(target);
            }
        }
        // Redraws only after the edit group has closed, so the display shows the completed move.
        context.redraw();
        return true;
    }

}
