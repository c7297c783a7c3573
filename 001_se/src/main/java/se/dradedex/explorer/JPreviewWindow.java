package se.dradedex.explorer;

public class JPreviewWindow extends javax.swing.JFrame {}
