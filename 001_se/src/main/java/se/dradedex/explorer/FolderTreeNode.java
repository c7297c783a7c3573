package se.dradedex.explorer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import se.dradedex.milenix.AlbumObject;

/**
 * A node of the album tree: a folder, whose child nodes are its sub folders. The user object is
 * the folder's name, so the tree shows and edits names. Children are read from the album object
 * the first time they are asked for.
 */
public class FolderTreeNode extends DefaultMutableTreeNode {

    private final AlbumObject ao;
    private boolean loaded = false;

    public FolderTreeNode(AlbumObject ao) {
        super(ao.getName());
        this.ao = ao;
    }

    public AlbumObject getAlbumObject() {
        return ao;
    }

    /**
     * Brings the name and the children of this node and its loaded descendants in line with the
     * album. Nodes of folders that remain are kept, so the tree keeps their expanded state.
     */
    public void invalidate() {
        setUserObject(ao.getName());
        if (!loaded) {
            return;
        }
        List<FolderTreeNode> old = new ArrayList<>();
        for (int i = 0; i < super.getChildCount(); i++) {
            old.add((FolderTreeNode) super.getChildAt(i));
        }
        super.removeAllChildren();
        for (AlbumObject child : subFolders()) {
            FolderTreeNode node = old.stream().filter(n -> n.ao == child).findFirst()
                    .orElseGet(() -> new FolderTreeNode(child));
            super.add(node);
            node.invalidate();
        }
    }

    private List<AlbumObject> subFolders() {
        List<AlbumObject> folders = new ArrayList<>();
        List<AlbumObject> children = ao.getChildren();
        if (children != null) {
            for (AlbumObject child : children) {
                if (child.isFolder()) {
                    folders.add(child);
                }
            }
        }
        return folders;
    }

    private void load() {
        if (!loaded) {
            loaded = true;
            for (AlbumObject child : subFolders()) {
                super.add(new FolderTreeNode(child));
            }
        }
    }

    @Override
    public int getChildCount() {
        load();
        return super.getChildCount();
    }

    @Override
    public TreeNode getChildAt(int index) {
        load();
        return super.getChildAt(index);
    }

    @Override
    public int getIndex(TreeNode node) {
        load();
        return super.getIndex(node);
    }

    @Override
    public Enumeration<TreeNode> children() {
        load();
        return super.children();
    }

    @Override
    public boolean isLeaf() {
        return getChildCount() == 0;
    }
}
