package se.dradedex.explorer;

public class FolderTreeNode extends javax.swing.tree.DefaultMutableTreeNode {}
