package se.dradedex.explorer;

public class JCopyWarningDialog extends javax.swing.JDialog {}
