package se.dradedex.explorer;

public class JFilterBar extends javax.swing.JPanel {}
