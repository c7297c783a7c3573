package se.dradedex.explorer;

public class JEffectsMenu extends javax.swing.JMenu {}
