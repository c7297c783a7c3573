package se.dradedex.explorer;

public class JScrollablePanel extends javax.swing.JPanel {}
