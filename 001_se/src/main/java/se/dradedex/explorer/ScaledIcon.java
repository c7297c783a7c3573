package se.dradedex.explorer;

public abstract class ScaledIcon implements javax.swing.Icon {}
