package se.dradedex.milenix;

public class SkinComboBoxModel extends javax.swing.DefaultComboBoxModel {
}
