package se.dradedex.explorer;

public class JCommentPanel extends javax.swing.JPanel {}
