package se.dradedex.explorer;

public class MileNixObjectsPanel extends javax.swing.JPanel {}
