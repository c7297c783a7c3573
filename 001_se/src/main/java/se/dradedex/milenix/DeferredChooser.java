package se.dradedex.milenix;

public class DeferredChooser<T extends javax.swing.JFileChooser> {
}
