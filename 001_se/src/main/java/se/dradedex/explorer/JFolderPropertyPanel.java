package se.dradedex.explorer;

public class JFolderPropertyPanel extends javax.swing.JPanel {}
