package se.dradedex.explorer;

public abstract class DragGestureButtonFilter implements java.awt.dnd.DragGestureListener {}
