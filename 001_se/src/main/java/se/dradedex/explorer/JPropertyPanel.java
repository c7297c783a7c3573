package se.dradedex.explorer;

public class JPropertyPanel extends javax.swing.JPanel {}
