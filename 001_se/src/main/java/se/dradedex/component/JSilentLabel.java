package se.dradedex.component;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A label that can show a tool tip but does not keep the mouse to itself: its mouse events are
 * passed on to its parent, so clicks, drags and the wheel work on the component it sits in.
 */
public class JSilentLabel extends JLabel {

    public JSilentLabel(Icon icon) {
        super(icon);
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        forward(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        forward(e);
    }

    @Override
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        super.processMouseWheelEvent(e);
        forward(e);
    }

    private void forward(MouseEvent e) {
        Component parent = getParent();
        // Entering and leaving the label is not entering or leaving the parent.
        if (parent != null && e.getID() != MouseEvent.MOUSE_ENTERED && e.getID() != MouseEvent.MOUSE_EXITED) {
            parent.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, parent));
        }
    }
}
