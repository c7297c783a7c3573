package se.dradedex.explorer;

public class JAddressBar extends javax.swing.JPanel {}
