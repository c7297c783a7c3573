package se.dradedex.explorer;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Passes on only the drag gestures made with the left mouse button; a drag with another button
 * is left to the rubber band and popup handling.
 */
public class DragGestureButtonFilter implements DragGestureListener {

    private final DragGestureListener target;

    public DragGestureButtonFilter(DragGestureListener target) {
        this.target = target;
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        InputEvent trigger = dge.getTriggerEvent();
        if (trigger instanceof MouseEvent && SwingUtilities.isLeftMouseButton((MouseEvent) trigger)) {
            target.dragGestureRecognized(dge);
        }
    }
}
