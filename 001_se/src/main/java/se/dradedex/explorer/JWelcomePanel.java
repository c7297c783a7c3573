package se.dradedex.explorer;

public class JWelcomePanel extends javax.swing.JPanel {}
