package se.dradedex.explorer;

public class JSharePanel extends javax.swing.JPanel {}
