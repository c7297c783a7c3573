package se.dradedex.milenix;

public class ActionTracker extends javax.swing.AbstractAction {
}
