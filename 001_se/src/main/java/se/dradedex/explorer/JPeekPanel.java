package se.dradedex.explorer;

public class JPeekPanel extends javax.swing.JPanel {}
