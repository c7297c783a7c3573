/*
 * Gives a scroll pane this panel's scrolling rules: its preferred size as the viewport size, a
 * fixed step for arrow scrolling and one visible page for block scrolling.
 */
package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel that, inside a scroll pane, takes the width of the viewport and scrolls vertically only.
 */
public class JScrollablePanel extends JPanel implements Scrollable {

    public JScrollablePanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Each unit scroll moves 16 pixels, whatever the orientation or direction.
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block scroll moves one visible page, so a 400-pixel-high view scrolls 400 pixels
        // vertically.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
